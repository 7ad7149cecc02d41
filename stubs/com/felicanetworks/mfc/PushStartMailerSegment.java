// Stand-in for the FeliCa library's PushStartMailerSegment (com.felicanetworks.mfc is not served): a mail to start.
package com.felicanetworks.mfc;

public class PushStartMailerSegment extends PushSegment {
	private final String[] to;
	private final String[] cc;
	private final String subject;
	private final String body;
	private final String startupParam;

	public PushStartMailerSegment(String[] to, String[] cc, String subject, String body, String startupParam) {
		this.to = to;
		this.cc = cc;
		this.subject = subject;
		this.body = body;
		this.startupParam = startupParam;
	}

	public String[] getTo() { return to; }
	public String[] getCc() { return cc; }
	public String getSubject() { return subject; }
	public String getBody() { return body; }
	public String getStartupParam() { return startupParam; }
}
