// Stand-in for the FeliCa library's AppInfo (com.felicanetworks.mfc is not served): the application holding the chip.
package com.felicanetworks.mfc;

public class AppInfo {
	private final int pid;

	public AppInfo(int pid) {
		this.pid = pid;
	}

	public int getPid() {
		return pid;
	}
}
