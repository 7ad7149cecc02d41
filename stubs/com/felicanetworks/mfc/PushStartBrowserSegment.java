// Stand-in for the FeliCa library's PushStartBrowserSegment (com.felicanetworks.mfc is not served): a page to open.
package com.felicanetworks.mfc;

public class PushStartBrowserSegment extends PushSegment {
	private final String title;
	private final String url;

	public PushStartBrowserSegment(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
