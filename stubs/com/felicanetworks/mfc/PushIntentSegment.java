// Stand-in for the FeliCa library's PushIntentSegment (com.felicanetworks.mfc is not served): an Intent to push.
package com.felicanetworks.mfc;

import android.content.Intent;

public class PushIntentSegment extends PushSegment {
	private final Intent intent;

	public PushIntentSegment(Intent intent) {
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
