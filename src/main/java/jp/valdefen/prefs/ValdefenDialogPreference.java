package jp.valdefen.prefs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A preference that asks for confirmation in a dialog and reports the positive button to its
 * callback with its key.
 */
public class ValdefenDialogPreference extends DialogPreference {

	public interface ValdefenDialogPreferenceCallback {
		/**
		 * The key is passed so that one callback can serve several preferences.
		 */
		void onClickPositiveButton(String key, ValdefenDialogPreference pref);
	}

	private ValdefenDialogPreferenceCallback callback;

	public ValdefenDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(ValdefenDialogPreferenceCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The base class runs first. The callback fires only for the positive button and only if
		// one is set; cancel and back are silent.
		super.onDialogClosed(positiveResult);
		if (positiveResult && callback != null) {
			callback.onClickPositiveButton(getKey(), this);
		}
	}
}
