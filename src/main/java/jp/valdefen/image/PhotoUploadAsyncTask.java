/*
 * Posts an image file plus form fields and cookies as a multipart request, tagging the URL with a
 * filterType parameter, and shows upload progress on an optional ProgressBar. The JSON reply must
 * hold a status code of 100. Its optional activityId is handed to the delegate on success, while
 * any other outcome is thrown so that handleError reports failure. Both endings drop the
 * ProgressBar reference.
 */
package jp.valdefen.image;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.io.File;
import java.util.List;
import java.util.Map;

import jp.valdefen.util.HTTP;
import jp.valdefen.util.HttpMultipartRequest;

import org.json.JSONObject;

public class PhotoUploadAsyncTask extends BetterAsyncTask<Void, Void, Void> implements HttpMultipartRequest.ProgressCallback {
	private final static String TAG = "PhotoUploadAsyncTask";
	private static final String JSON_KEY_ACTIVITY_ID = "activityId";
	/**
	 * Default filterType used by the five-argument constructor.
	 */
	private static final int FILTER_TYPE_PROFILE_IMAGE = 9999;

	private ProgressBar mDeterminateProgressBar;
	private PhotoUploadAsyncTaskDelegate mDelegate;

	private String mPostUrl;
	private File mImageFile;
	private Map<String, String> mPostData;
	private List<String> mCookies;
	private String mActivityId;
	private int mFilterType;

	public PhotoUploadAsyncTask(Context context, String postUrl,
			File imageFile, Map<String, String> postData, List<String> cookies) {
		this(context, postUrl, imageFile, postData, cookies, FILTER_TYPE_PROFILE_IMAGE);
	}

	public PhotoUploadAsyncTask(Context context, String postUrl,
			File imageFile, Map<String, String> postData, List<String> cookies,
			int filterType) {
		super(context);
		mPostUrl = postUrl;
		mImageFile = imageFile;
		mPostData = postData;
		mCookies = cookies;
		mFilterType = filterType;
	}

	@Override
	protected Void doCheckedInBackground(Context context, Void... params) throws Exception {
		String response = null;

		mActivityId = null;

		// Picks the separator by whether a query already exists: "/upload" becomes
		// "/upload?filterType=9999", while "/upload?a=1" becomes "/upload?a=1&filterType=9999".
		mPostUrl += mPostUrl.indexOf('?') == -1 ? "?filterType=" + mFilterType
				: "&filterType=" + mFilterType;

		// Passing this registers the task as the ProgressCallback, whose progress method drives
		// the bar.
		response = HTTP.postMultipart(mPostUrl, mPostData, mCookies, mImageFile,
				this);

		if (response == null) {
			throw new Exception();
		}

		JSONObject json = new JSONObject(response);
		JSONObject status = json.getJSONObject("status");

		if (status.getInt("code") != 100) {
			throw new Exception();
		}

		// activityId is optional; without it the delegate receives null.
		if (json.has(JSON_KEY_ACTIVITY_ID)) {
			mActivityId = json.getString(JSON_KEY_ACTIVITY_ID);
		}

		return null;
	}

	@Override
	protected void handleError(Context context, Exception e) {
		Log.e(TAG, e.toString());
		mDelegate.photoUploadFailure();
		mDeterminateProgressBar = null;
	}

	@Override
	protected void after(Context context, Void result) {
		// A cancelled task returns here without notifying the delegate or clearing the
		// ProgressBar.
		if (isCancelled()) {
			return;
		}

		if (mDelegate != null) {
			mDelegate.photoUploadSuccess(mActivityId);
		}

		mDeterminateProgressBar = null;
	}

	public void setDelegate(PhotoUploadAsyncTaskDelegate delegate) {
		mDelegate = delegate;
	}

	public PhotoUploadAsyncTaskDelegate getDelegate() {
		return mDelegate;
	}

	public void setProgressBar(ProgressBar bar) {
		mDeterminateProgressBar = bar;
	}

	private void setProgress(int progress) {
		progress = progress < 0 ? 0 : progress;
		progress = progress > 100 ? 100 : progress;

		if (mDeterminateProgressBar != null) {
			mDeterminateProgressBar.setProgress(progress);
		}
	}

	@Override
	public void progress(int transferred, int total) {
		// Converts to a percentage that setProgress clamps to 0..100; 512 of 2048 bytes gives 25.
		setProgress(transferred * 100 / total);
	}
}
