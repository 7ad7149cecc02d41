// Stand-in for the FeliCa library's Block (com.felicanetworks.mfc is not served): one block of a service to read.
package com.felicanetworks.mfc;

public class Block {
	private final int serviceCode;
	private final int blockNo;

	public Block(int serviceCode, int blockNo) {
		this.serviceCode = serviceCode;
		this.blockNo = blockNo;
	}

	public int getServiceCode() {
		return serviceCode;
	}

	public int getBlockNo() {
		return blockNo;
	}
}
