/*
 * A loading overlay that shows a frame-animated image and a message over a translucent curved
 * backdrop. The constructor prepares a half-transparent black fill. onFinishInflate finds the
 * child views and attaches the animation drawable, and onDraw paints the backdrop.
 * showLoadingPanel and dismissLoadingPanel switch visibility with fade animations and start or
 * stop the frame animation, returning false when the panel is already visible or already gone.
 */
package jp.valdefen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.valdefen.R;

public class LoadingPanel extends LinearLayout {
	private static final float RATIO = 0.50f;

	private Paint paint;
	private ImageView dogProgressImageView;
	private TextView dogProgressMessage;
	private AnimationDrawable dogProgressAnimation;

	public LoadingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout skips onDraw by default, so this is needed for the curved backdrop to be
		// painted.
		setWillNotDraw(false);
		paint = new Paint();
		paint.setARGB(0x88, 0x00, 0x00, 0x00);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		dogProgressImageView = (ImageView) findViewById(R.id.dogProgressImage);
		dogProgressMessage = (TextView) findViewById(R.id.progressMessage);
		// The cast requires this drawable resource to be an animation list; the same instance is
		// started and stopped later.
		dogProgressAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.loading_panel_anim);
		dogProgressImageView.setBackgroundDrawable(dogProgressAnimation);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int height = getHeight();
		int width = getWidth();
		float h = RATIO * (float) height;

		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(0, h);
		// The control point lies 1.5 × height down, so the curve's midpoint reaches y = 0.25·0.5H
		// + 0.5·1.5H + 0.25·0.5H = H, touching the bottom edge at the centre.
		path.quadTo((float) (width/2), (float) height * (1.0f + RATIO), (float) width, h);
		path.lineTo((float) width, 0);
		path.lineTo(0, 0);
		path.setFillType(Path.FillType.WINDING);
		canvas.drawPath(path, paint);
	}
	
	@Override
	public boolean isShown() {
		// Only this view's own flag is checked, not whether its parents are visible.
		return getVisibility() == VISIBLE;
	}
	
	public boolean showLoadingPanel(int messageId) {

		if(getVisibility() == VISIBLE) {
			return false;
		}
		
		// ローディングメッセージを設定
		dogProgressMessage.setText(messageId);

		setVisibility(View.VISIBLE);
		setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadein));
		// Starting is posted so it runs on a later pass of the UI thread, after the visibility
		// change has been applied.
		post(new Runnable() {
			@Override
			public void run() {
				dogProgressAnimation.start();
			}
		});
		return true;
	}

	public boolean dismissLoadingPanel() {

		if(getVisibility() == GONE) {
			return false;
		}
		
		setAnimation(AnimationUtils.loadAnimation(getContext(),
				R.anim.fadeout));
		dogProgressAnimation.stop();
		setVisibility(View.GONE);
		return true;
	}
}
