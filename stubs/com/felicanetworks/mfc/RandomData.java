// Stand-in for the FeliCa library's RandomData (com.felicanetworks.mfc is not served): a block of a random service.
package com.felicanetworks.mfc;

public class RandomData extends Data {
	private final byte[] bytes;

	public RandomData(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
