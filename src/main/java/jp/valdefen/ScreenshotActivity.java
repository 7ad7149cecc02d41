/*
 * Shows part of a screen capture, cropped to a band of the full image. onCreate reads the width,
 * height and offset from the intent extras, draws the Picture stored in
 * ValdefenApplication.screenShot into a full-size bitmap, and copies a band of it into a bitmap of
 * the requested size for the ImageView. It then plays a shutter sound. Callers must store the
 * Picture and supply all three extras before starting the activity, because getExtras() is used
 * without a null check.
 */
package jp.valdefen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * スクリーンショットを表示するアクティビティ
 *
 */
public class ScreenshotActivity extends ValdefenActivity {

	public static final String PictureWidth = "picture_width";
	public static final String PictureHeight = "picture_height";
	public static final String PictureOffset = "picture_offset";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screenshot);
		int pictureWidth = getIntent().getExtras().getInt(PictureWidth);
		int pictureHeight = getIntent().getExtras().getInt(PictureHeight);
		int heightOffset = getIntent().getExtras().getInt(PictureOffset);
		
		Picture picture = ((ValdefenApplication) getApplication()).screenShot;
		
		// ValdefenApplication#screenShotに入っているPictureを画像化する
		Bitmap b = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		picture.draw(c);

		// スクリーンショットとして表示する画像を保持するビットマップ
		Bitmap screenShot = Bitmap.createBitmap(pictureWidth, pictureHeight, Bitmap.Config.ARGB_8888);
		ImageView screenShotView = (ImageView) findViewById(R.id.screenshot);
		// The band starts at half the offset. With offset 100 and height 800, rows 50 to 850 of
		// the full image are drawn into rows 0 to 800 of the result.
		Rect r = new Rect(0, heightOffset/2, pictureWidth, heightOffset/2+pictureHeight);
		Rect r2 = new Rect(0, 0, pictureWidth, pictureHeight);
		c = new Canvas(screenShot);
		c.drawBitmap(b, r, r2, null);
		screenShotView.setImageBitmap(screenShot);
		// 全体のビットマップはもう不要なのでメモリ解放
		b.recycle();
		// シャッター音を鳴らす
		shootSound();
	}	
	
	/**
	 * シャッター音
	 */
	private void shootSound() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The click plays only when the notification stream volume is not zero, and each player
		// releases itself when playback completes.
		if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
			MediaPlayer mp = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			if (mp != null) {
				mp.setOnCompletionListener(MediaPlayer::release);
				mp.start();
			}
		}
	}

	
	
}
