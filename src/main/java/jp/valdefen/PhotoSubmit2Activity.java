/*
 * Shows the photo picked for a submit address, lets the user try filters on it, and uploads the
 * chosen version. The photo is read from the intent's data Uri, or from the camera's temp file
 * when there is none. It is then shrunk and turned upright, and a 96-pixel thumbnail feeds
 * FilterButtonInitTask, which adds one strip button per filter. Tapping a button filters the full
 * photo into mFiltered and mEffectId. Submit runs the preparation task and then the upload task,
 * and the dialog shown on success finishes the activity. The area row opens AreaSelectActivity,
 * whose answer fills mCityId and mAreaName.
 */
package jp.valdefen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdefen.dialog.PhotoSubmitAfterDialog;
import jp.valdefen.dialog.ValdefenDialog;
import jp.valdefen.image.FilterButtonInitTask;
import jp.valdefen.image.FilterButtonInitTaskDelegate;
import jp.valdefen.image.PhotoUploadAsyncTask;
import jp.valdefen.image.PhotoUploadAsyncTaskDelegate;
import jp.valdefen.image.PhotoUploadPreparationAsyncTask;
import jp.valdefen.image.PhotoUploadPreparationAsyncTaskListener;
import jp.valdefen.image.effect.BaseFilterEffect;
import jp.valdefen.image.effect.Filter;
import jp.valdefen.image.effect.ThumbnailData;
import jp.valdefen.util.DialogUtil;
import jp.valdefen.util.ImageUtil;
import jp.valdefen.util.MailTo;

/**
 * The photo picked for a page's submit address (data Uri from the gallery, or the camera's temp
 * file), with the filter strip and an optional area; the filtered photo is uploaded to the
 * photo-upload URL. Answers RESULT_OK with photoUrl, or RESULT_CANCELED with reason 0 (pick again,
 * orgreqcode echoed) or none.
 */
public class PhotoSubmit2Activity extends ValdefenActivity implements View.OnClickListener, FilterButtonInitTaskDelegate,
		PhotoUploadPreparationAsyncTaskListener, PhotoUploadAsyncTaskDelegate, PhotoSubmitAfterDialog.OnClickListener {
	/**
	 * Longest edge in pixels the loaded photo may keep: a 4000x3000 photo is passed to
	 * ImageUtil.resizeBitmapByEdge, while 800x600 is kept as decoded.
	 */
	private static final int MAX_EDGE = 960;
	/**
	 * Edge passed to ImageUtil.resizeBitmapByEdge for the one thumbnail that every filter button
	 * previews on.
	 */
	private static final int THUMB_EDGE = 96;
	/**
	 * Request code for AreaSelectActivity; onActivityResult acts only on this code.
	 */
	private static final int REQUEST_AREA = 1;

	/**
	 * Filters in the order given to the thumbnail task; a strip button's Integer tag indexes this
	 * list.
	 */
	private List<Filter> mFilters;
	/**
	 * The unfiltered photo; every filter run starts from it, so filters never stack on one
	 * another.
	 */
	private Bitmap mPhoto;
	/**
	 * The bitmap that submit uploads; it equals mPhoto until a filter result replaces it.
	 */
	private Bitmap mFiltered;
	/**
	 * Index of the last filter applied, sent along with the upload; 0 until a filter result
	 * arrives.
	 */
	private int mEffectId;
	/**
	 * City chosen in AreaSelectActivity; 0 means none, and then no cityId parameter is sent.
	 */
	private int mCityId;
	/**
	 * Area name shown in the area row; null shows the no-selection text.
	 */
	private String mAreaName;
	private ImageView mPreview;
	private LinearLayout mStrip;
	private TextView mAreaView;
	/**
	 * The full-size filter run in progress, cancelled when another filter button is tapped.
	 */
	private FilterButtonInitTask mFilterTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views and click listeners are wired before the photo is read, so cancel and repick still
		// work when reading fails.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_submit2);
		mPreview = (ImageView) findViewById(R.id.photo_preview);
		mStrip = (LinearLayout) findViewById(R.id.filter_strip);
		mAreaView = (TextView) findViewById(R.id.photo_submit_area);
		mAreaView.setOnClickListener(this);
		showAreaName();
		findViewById(R.id.photo_submit_cancel).setOnClickListener(this);
		findViewById(R.id.photo_submit_repick).setOnClickListener(this);
		findViewById(R.id.photo_submit_submit).setOnClickListener(this);

		mPhoto = readPhoto();
		if (mPhoto == null) {
			// Without a photo there is nothing to upload, and returning here also skips building
			// the filter strip.
			findViewById(R.id.photo_submit_submit).setEnabled(false);
			DialogUtil.showImageReadErrorDialog(this);
			return;
		}
		// Submitting without choosing a filter uploads the photo as read.
		mFiltered = mPhoto;
		mPreview.setImageBitmap(mPhoto);

		mFilters = Filter.getFilterOps(BaseFilterEffect.getFilterClassList(), getResources());
		// The thumbnail is made once and shared by the task for all filters.
		FilterButtonInitTask task = new FilterButtonInitTask(this, FilterButtonInitTask.TASK_TYPE_FILTER_BUTTON_THUMBNAIL,
				ImageUtil.resizeBitmapByEdge(mPhoto, THUMB_EDGE));
		task.setDelegate(this);
		// Each filter's thumbnail comes back through buttonGeneratedProgress with
		// TASK_TYPE_FILTER_BUTTON_THUMBNAIL.
		task.execute(mFilters.toArray(new Filter[mFilters.size()]));
	}

	/**
	 * The photo at most MAX_EDGE long, the camera's turned upright by its EXIF orientation; null
	 * when it can't be read.
	 */
	private Bitmap readPhoto() {
		// A data Uri means a gallery pick; null means the camera wrote to the temp file.
		Uri uri = getIntent().getData();
		File temp = ImageUtil.getTempFile(this);
		Bitmap photo;
		// try-with-resources closes the stream; an IOException from opening or closing makes the
		// result null.
		try (InputStream is = getContentResolver().openInputStream(uri != null ? uri : Uri.fromFile(temp))) {
			// decodeStream returns null for data it cannot decode, which is handled just below.
			photo = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			return null;
		}
		if (photo == null) {
			return null;
		}
		if (Math.max(photo.getWidth(), photo.getHeight()) > MAX_EDGE) {
			photo = ImageUtil.resizeBitmapByEdge(photo, MAX_EDGE);
		}
		// EXIF is read only for the camera's temp file; a gallery photo gets rotation 0. Resizing
		// first means the rotation works on the smaller bitmap.
		int rotation = uri == null ? ImageUtil.getExifRotationDegrees(temp.getAbsolutePath()) : 0;
		if (rotation > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// Rotating by the matrix swaps width and height for 90 or 270 degrees; true smooths
			// the result.
			photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
		}
		return photo;
	}

	private void showAreaName() {
		mAreaView.setText(getString(R.string.photo_submit_area, mAreaName == null ? getString(R.string.area_no_selection) : mAreaName));
	}

	/**
	 * Parses the "mail" extra as a mailto address; the recipient is sent with the upload and its
	 * local part goes to AreaSelectActivity.
	 */
	private String getMailTo() {
		return MailTo.parse(getIntent().getStringExtra("mail")).getTo();
	}

	public void onClick(View v) {
		// The fixed ids are tested first; any other clicked view is taken as a filter button and
		// must carry an Integer tag.
		int id = v.getId();
		if (id == R.id.photo_submit_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (id == R.id.photo_submit_repick) {
			Intent data = new Intent();
			data.putExtra("reason", 0);
			// Echoes the caller's request code so it can reopen the same picker; 7 is used when
			// the extra is absent.
			data.putExtra("orgreqcode", getIntent().getIntExtra("orgreqcode", 7));
			setResult(RESULT_CANCELED, data);
			finish();
		} else if (id == R.id.photo_submit_submit) {
			// The dialog stays up through preparation and upload; photoPrepFailure,
			// photoUploadSuccess and photoUploadFailure each dismiss it.
			showDeterminateProgressDialog(getString(R.string.photo_submit_uploading), false);
			PhotoUploadPreparationAsyncTask task = new PhotoUploadPreparationAsyncTask(this);
			task.setListener(this);
			// Uploads mFiltered as it is now, so a filter still running is not included.
			task.execute(mFiltered);
		} else if (id == R.id.photo_submit_area) {
			// The address's local part says which post this is, e.g. "colotwi" words the title.
			Intent intent = new Intent(this, AreaSelectActivity.class);
			intent.putExtra(AreaSelectActivity.EXTRA_KEY_CITYID, mCityId);
			intent.putExtra(AreaSelectActivity.EXTRA_KEY_AREANAME, mAreaName);
			// For an address "colotwi@host" this sends "colotwi"; an address without "@" is sent
			// whole.
			intent.putExtra("postFrom", getMailTo().split("@")[0]);
			startActivityForResult(intent, REQUEST_AREA);
		} else {
			// a button of the filter strip: its tag is the filter's index
			int effectId = (Integer) v.getTag();
			if (mFilterTask != null) {
				// Stops the previous full-size run before a new one starts, so only the latest tap
				// is meant to update the preview.
				mFilterTask.cancel(true);
			}
			// The filter is applied to the full photo, not to the thumbnail.
			mFilterTask = new FilterButtonInitTask(this, FilterButtonInitTask.TASK_TYPE_FILTER_IMAGE, mPhoto);
			mFilterTask.setEffectId(effectId);
			mFilterTask.setDelegate(this);
			mFilterTask.execute(mFilters.get(effectId));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled area selection leaves the current city and area unchanged.
		if (requestCode == REQUEST_AREA && resultCode == RESULT_OK) {
			// A missing city id reads as 0, which means no city.
			mCityId = data.getIntExtra(AreaSelectActivity.EXTRA_KEY_CITYID, 0);
			mAreaName = data.getStringExtra(AreaSelectActivity.EXTRA_KEY_AREANAME);
			showAreaName();
		}
	}

	/**
	 * Both task types report here: a filter-image result replaces the preview and the bitmap to
	 * upload, and a thumbnail result adds one strip button.
	 */
	public void buttonGeneratedProgress(int taskType, ThumbnailData result, int effectId) {
		if (taskType == FilterButtonInitTask.TASK_TYPE_FILTER_IMAGE) {
			mFiltered = result.thumb;
			mEffectId = effectId;
			mPreview.setImageBitmap(mFiltered);
			return;
		}
		Button button = new Button(this);
		button.setText(result.name);
		button.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), result.thumb), null, null);
		// The tag is the child count before adding, so buttons get 0, 1, 2…; these match mFilters
		// indices only when thumbnails arrive in mFilters order.
		button.setTag(mStrip.getChildCount());
		button.setOnClickListener(this);
		mStrip.addView(button);
	}

	public void buttonGenerateSucceeded(int taskType) {
	}

	public void buttonGeneratedFailure(int taskType, Exception e) {
		// Both task types report failure with the same resize-error dialog; the strip and preview
		// stay as they are.
		DialogUtil.showImageResizeErrorDialog(this);
	}

	public void photoPrepFailure() {
		dismissProgressDialog();
		DialogUtil.showImageResizeErrorDialog(this);
	}

	/**
	 * Called with the prepared file; it builds the form fields and cookies and then starts the
	 * upload, which drives the progress bar of the dialog already shown.
	 */
	public void photoPrepSuccess(File imageFile) {
		Map<String, String> params = new HashMap<String, String>();
		// The current session id goes in as mainToken.
		params.put("mainToken", getConfig().getSession().getSid());
		params.put("mail", getMailTo());
		// cityId is sent only when an area with a city was chosen.
		if (mCityId != 0) {
			params.put("cityId", String.valueOf(mCityId));
		}
		List<String> cookies = new ArrayList<String>();
		// The token cookie gets a fresh random value for each upload.
		cookies.add(getConfig().getAndroidTokenCookieName() + "=" + getConfig().generateToken());
		cookies.add(getConfig().getAppVersionCookieName() + "=" + getConfig().getVersionCode());

		PhotoUploadAsyncTask task = new PhotoUploadAsyncTask(this, getConfig().getUrlOfPhotoUpload(), imageFile, params, cookies, mEffectId);
		task.setProgressBar(getDeterminateProgressBar());
		task.setDelegate(this);
		task.execute((Void[]) null);
	}

	public void photoUploadSuccess(String activityId) {
		dismissProgressDialog();
		// the posted photo's page, when the server named the photo and where its pages are
		String pages = getConfig().getUrlOfPhotoActivity();
		// With pages "/photo/" and id "42" the URL is "/photo/42"; if either is null, the dialog
		// gets a null URL.
		String photoUrl = activityId == null || pages == null ? null : pages + activityId;
		DialogUtil.show(new PhotoSubmitAfterDialog.Builder(this, this, photoUrl).create());
	}

	public void photoUploadFailure() {
		dismissProgressDialog();
		DialogUtil.showImageUploadErrorDialog(this);
	}

	public void onOkButtonClick(ValdefenDialog dialog, String url) {
		// photoUrl may be null when the server gave no id or no page address.
		setResult(RESULT_OK, new Intent().putExtra("photoUrl", url));
		finish();
	}

	public void onCancelButtonClick(ValdefenDialog dialog) {
		// The upload has already succeeded, so cancelling the after-dialog still answers
		// RESULT_OK, without a photoUrl.
		setResult(RESULT_OK);
		finish();
	}
}
