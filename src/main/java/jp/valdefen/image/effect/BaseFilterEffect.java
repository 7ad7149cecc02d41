/*
 * Provides the shared machinery for image filter effects: colour-matrix builders that chain
 * through postConcat, ready-made Paints (colour filters, a centred radial darkening shader, tiled
 * noise in SCREEN mode), and pixel-array routines for multiply blending, 3x3 convolution, stack
 * blur and per-channel lookup tables. The drawNoise, drawPinholeNoise and drawEffect methods first
 * call setSizes, which overwrites mWidth, mHeight, mR and mTunnelOffset; their later drawing steps
 * read those fields, so the fields hold the size of the most recent call. Methods that build a new
 * ARGB_8888 bitmap recycle it and rethrow if an OutOfMemoryError occurs partway.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import jp.valdefen.R;

public abstract class BaseFilterEffect implements FilterEffect {
	/**
	 * Width and height of the bitmap being drawn, written by setSizes and read by the later
	 * drawing steps of the same call.
	 */
	protected int mWidth;
	protected int mHeight;

	/**
	 * Luminance weights for GREY_NTSC; they sum to exactly 1.0, so white stays white when
	 * converted to grey.
	 */
	protected static final float LUMR = 0.3086f;
	protected static final float LUMG = 0.6094f;
	protected static final float LUMB = 0.0820f;

	/**
	 * Codes understood by setColorEffect; any other value leaves the colours as they are.
	 */
	protected static final int COLOR_EFFECT_TYPE_MONO = 0;
	protected static final int COLOR_EFFECT_TYPE_MONO2 = 1;
	protected static final int COLOR_EFFECT_TYPE_BRIGHT = 2;
	protected static final int COLOR_EFFECT_TYPE_VINTAGE = 3;
	protected static final int COLOR_EFFECT_TYPE_SEPIA = 4;
	protected static final int COLOR_EFFECT_TYPE_COLOR1 = 5;

	Resources mRes;

	/**
	 * Half the longer side of the current bitmap, set by setSizes and used as the base radius of
	 * the darkening gradient.
	 */
	protected int mR;
	/**
	 * Factor applied to mR to get the gradient radius; setSizes resets it to 1.25 on every call.
	 */
	protected float mTunnelOffset;

	/**
	 * All three colour rows use the same weights, so every output pixel is grey, while the last
	 * row passes alpha through unchanged.
	 */
	protected static final ColorMatrix GREY_NTSC = new ColorMatrix(new float[] { LUMR, LUMG, LUMB, 0, 0, LUMR, LUMG, LUMB, 0, 0, LUMR,
			LUMG, LUMB, 0, 0, 0, 0, 0, 1, 0, });

	/**
	 * The array literal is a raw Class array returned as a generic type, which is why the
	 * unchecked warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	public static Class<? extends BaseFilterEffect>[] getFilterClassList() {
		return new Class[] {
			OriginalEffect.class,
			ColorfulfilterEffect.class,
			ForFoodEffect.class,
			ForSceneEffect.class,
			VintagefilterEffect.class,
			VintageGFilterEffect.class,
			VintageBFilterEffect.class,
			SakuraFilterEffect.class,
			FantasyfilterEffect.class,
			BrightfilterEffect.class,
			ContrastFilterEffect.class,
			SoftFilterEffect.class,
			MonofilterEffect.class,
			SepiafilterEffect.class,
			WhiteFrameEffect.class,
		};
	}

	BaseFilterEffect(Resources res) {
		mRes = res;
	}

	protected Resources getResources() {
		return mRes;
	}

	@Override
	public String getName() {
		// Returns a fresh empty string rather than null.
		return new String();
	}

	@Override
	public boolean getIsNew() {
		return false;
	}

	@Override
	public Bitmap drawForThumbnail(Bitmap base) {
		// Thumbnails go through the same draw path as full images.
		return draw(base);
	}

	/**
	 * postConcat applies each new matrix after the ones already in m, so the effective order is
	 * hue, then contrast, then brightness, then saturation; reordering these calls changes the
	 * result.
	 */
	protected ColorMatrix adjustColor(ColorMatrix m, int brightness, int contrast, int saturation, int hue) {
		adjustHue(m, hue);
		adjustContrast(m, contrast);
		adjustBrightness(m, brightness);
		adjustSaturation(m, saturation);
		return m;
	}

	/**
	 * Adds brightness to R, G and B in 0-255 units; for example, 10 raises each channel by 10
	 * before clamping.
	 */
	protected ColorMatrix adjustBrightness(ColorMatrix cm, float brightness) {
		float[] array = new float[] {
				1, 0, 0, 0, brightness,
				0, 1, 0, 0, brightness,
				0, 0, 1, 0, brightness,
				0, 0, 0, 1, 0,
		};
		ColorMatrix brightnessMatrix = new ColorMatrix(array);
		cm.postConcat(brightnessMatrix);
		return cm;
	}

	/**
	 * Values outside -100..100 leave the matrix unchanged. The offset t keeps mid-grey 127.5
	 * fixed: with contrast 70, q = 1.7 and t = -89.25, and 127.5 * 1.7 - 89.25 = 127.5; with -100,
	 * q = 0 and every channel becomes a flat 127.5.
	 */
	protected ColorMatrix adjustContrast(ColorMatrix cm, int contrast) {
		if (contrast < -100 || contrast > 100) {
			return cm;
		}
		float q = contrast / 100f + 1;
		float t = (-.5f * q + .5f) * 255;
		float[] array = new float[] {
				q, 0, 0, 0, t,
				0, q, 0, 0, t,
				0, 0, q, 0, t,
				0, 0, 0, 1, 0,
		};
		cm.postConcat(new ColorMatrix(array));
		return cm;
	}

	/**
	 * Maps -100..100 onto a saturation factor: -100 gives 0 (grey), 0 gives 1 (unchanged), and -90
	 * gives 0.1.
	 */
	protected ColorMatrix adjustSaturation(ColorMatrix cm, int saturation) {
		ColorMatrix m = new ColorMatrix();
		m.setSaturation(saturation / 100f + 1);
		cm.postConcat(m);
		return cm;
	}

	/**
	 * Rotates colours about the grey axis by hue degrees. For hue 0, cos is 1 and sin is 0, so the
	 * matrix reduces to the identity.
	 */
	protected ColorMatrix adjustHue(ColorMatrix cm, int hue) {
		double h = hue;
		h = h * Math.PI / 180.0;
		float cosVal = (float) Math.cos(h);
		float sinVal = (float) Math.sin(h);
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;
		float[] mat = new float[] {
				lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG),
				lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0, lumR + cosVal * (-lumR)
						+ sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB
						+ cosVal * (-lumB) + sinVal * (-0.283f), 0, 0, lumR + cosVal * (-lumR) + sinVal
						* (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB)
						+ sinVal * (lumB), 0, 0, 0, 0, 0, 1, 0,
		};
		cm.postConcat(new ColorMatrix(mat));
		return cm;
	}

	/**
	 * Each channel is scaled by 1.98 and then shifted by -127.8. An input of about 130 stays where
	 * it is, inputs below about 64.5 clamp to 0, and inputs above about 193.3 clamp to 255.
	 */
	public Paint getContrastPaint() {
		float[] matrix = new float[] {
				1.98f, 0, 0, 0, -127.8f, 0, 1.98f, 0,
				0, -127.8f, 0, 0, 1.98f, 0, -127.8f, 0, 0, 0, 1, 0
		};
		ColorMatrix cm = new ColorMatrix();
		cm.set(matrix);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		paint.setDither(true);
		return paint;
	}

	/**
	 * Each channel becomes 0.88 of itself plus 0.38 of each other channel. Each row sums to 1.64,
	 * so light pixels brighten and clip, and the channels bleed into one another.
	 */
	public Paint lpaint() {
		ColorMatrix cm = new ColorMatrix();
		float[] ary = new float[] { 0.88F, 0.38F, 0.38F, 0.0F, 0.0F, 0.38F, 0.88F, 0.38F, 0.0F, 0.0F, 0.38F, 0.38F,
				0.88F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F };

		cm.set(ary);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));

		return paint;
	}

	/**
	 * Starts from adjustColor(brightness 10, contrast 70, saturation -90, hue 9), then scales each
	 * channel down in proportion to red. With red 100, the factors are R 0.867, G 0.757 and B
	 * 0.329; with red 0, the scaling is the identity.
	 */
	protected ColorMatrix sepiaMatrix(int red) {
		ColorMatrix cm = adjustColor(new ColorMatrix(), 10, 70, -90, 9);
		float[] ary1 = new float[] {
				(float)-34 * red / 255.0F / 100.0F + 1.0F, 0.0F, 0.0F, 0.0F, 0.0F,
				0.0F, (float)-62 * red / 255.0F / 100.0F + 1.0F, 0.0F, 0.0F, 0.0F,
				0.0F, 0.0F, (float)-171 * red / 255.0F / 100.0F + 1.0F, 0.0F, 0.0F,
				0.0F, 0.0F, 0.0F, 1.0F, 0.0F
		};
		cm.postConcat(new ColorMatrix(ary1));
		return cm;
	}

	/**
	 * Every channel becomes 0.28 * (R + G + B), which gives grey; white maps to about 214, so the
	 * result is slightly darker than a plain grey conversion.
	 */
	public Paint bwpaint() {
		ColorMatrix cm = new ColorMatrix();
		float[] ary = new float[] {
				0.28F, 0.28F, 0.28F, 0.0F, 0.0F,
				0.28F, 0.28F, 0.28F, 0.0F, 0.0F,
				0.28F, 0.28F, 0.28F, 0.0F, 0.0F,
				0.0F, 0.0F, 0.0F, 1.0F, 0.0F
		};
		cm.set(ary);

		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		return paint;
	}

	/**
	 * Multiply-blends layerArray into orgArray in place and keeps orgArray's alpha. Both arrays
	 * need at least w*h entries. For example, red 200 over layer red 128 gives 200*128/255 = 100
	 * with integer division.
	 */
	public void multipleFilter(int [] orgArray, int [] layerArray, int w, int h){
		for (int y = 0; y < h; y++) {
			int yw = y * w;
			for (int x = 0; x < w; x++) {
				int px_index = yw + x;
				int px = orgArray[px_index];
				int px_layer = layerArray[px_index];
				orgArray[px_index] = Color.argb(Color.alpha(px), Color.red(px) * Color.red(px_layer) / 255,
				        Color.green(px) * Color.green(px_layer) / 255, Color.blue(px) * Color.blue(px_layer) / 255);
			}
		}
	}

	/**
	 * Scales R, G and B by 0.88, 0.68 and 0.38 with no mixing, so white becomes roughly (224, 173,
	 * 97), a warm tint.
	 */
	public Paint spaint() {
		ColorMatrix cm = new ColorMatrix();
		float[] ary = new float[] {
				0.88F, 0.00F, 0.00F, 0.0F, 0.0F,
				0.00F, 0.68F, 0.00F, 0.0F, 0.0F,
				0.00F, 0.00F, 0.38F, 0.0F, 0.0F,
				0.0F, 0.0F, 0.0F, 1.0F, 0.0F
		};
		cm.set(ary);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		return paint;
	}

	/**
	 * Same form as spaint with milder factors of 0.78, 0.68 and 0.48, so blue is cut less.
	 */
	public Paint spaint2() {
		ColorMatrix cm = new ColorMatrix();
		float[] ary = new float[] {
				0.78F, 0.00F, 0.00F, 0.0F, 0.0F,
				0.00F, 0.68F, 0.00F, 0.0F, 0.0F,
				0.00F, 0.00F, 0.48F, 0.0F, 0.0F,
				0.0F, 0.0F, 0.0F, 1.0F, 0.0F
		};
		cm.set(ary);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		return paint;
	}

	/**
	 * Red is reduced less than green and blue (0.748 against 0.68 for both), giving a faint red
	 * cast; setColorEffect applies it after bwpaint.
	 */
	public Paint spaint3() {
		ColorMatrix cm = new ColorMatrix();
		float[] ary = new float[] {
				0.748F, 0.00F, 0.00F, 0.0F, 0.0F,
				0.00F, 0.68F, 0.00F, 0.0F, 0.0F,
				0.00F, 0.00F, 0.68F, 0.0F, 0.0F,
				0.0F, 0.0F, 0.0F, 1.0F, 0.0F
		};
		cm.set(ary);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		return paint;
	}

	// 3x3 convolution of src into dst; the first and last rows are copied unfiltered
	protected void convolveOp(int[] src, int[] dst, int width, int height, int[] matrix, boolean keepAlpha) {
		int kcenterX = 1;
		int kcenterY = 1;
		int px[] = new int[9];
		// When keepAlpha is false, the weighted sums are divided by the absolute sum of the
		// kernel, and a zero sum falls back to 1. An all-ones kernel therefore divides by 9 and
		// averages its neighbours. When keepAlpha is true, the sums are used undivided.
		int kernelScale = 1;
		if (!keepAlpha) {
			kernelScale = 0;
			for (int x = 0; x < 9; x++) {
				kernelScale += matrix[x];
			}

			if (kernelScale < 0)
				kernelScale *= -1;
			if (kernelScale == 0)
				kernelScale = 1;
		}
		// The kernel reads one pixel on every side, so this loop only computes interior rows and
		// columns; the borders are filled afterwards.
		for (int y = kcenterY; y < height - 1; y++) {
			int row = y * width;
			int row0 = (y - kcenterY) * width;
			int row2 = (y + kcenterY) * width;
			for (int x = kcenterX; x < width - kcenterX; x++) {
				px[0] = src[(x - kcenterX) + row0];
				px[1] = src[x + row0];
				px[2] = src[(x + kcenterX) + row0];
				px[3] = src[(x - kcenterX) + row];
				px[4] = src[x + row];
				px[5] = src[(x + kcenterX) + row];
				px[6] = src[(x - kcenterX) + row2];
				px[7] = src[x + row2];
				px[8] = src[(x + kcenterX) + row2];
				int red = 0;
				int green = 0;
				int blue = 0;
				for (int j = 0; j < 9; j++) {
					red += Color.red(px[j]) * matrix[j];
					green += Color.green(px[j]) * matrix[j];
					blue += Color.blue(px[j]) * matrix[j];
				}

				if (kernelScale != 1) {
					red /= kernelScale;
					green /= kernelScale;
					blue /= kernelScale;
				}
				if (red < 0)
					red = 0;
				else if (red > 255)
					red = 255;
				if (green < 0)
					green = 0;
				else if (green > 255)
					green = 255;
				if (blue < 0)
					blue = 0;
				else if (blue > 255)
					blue = 255;
				// Alpha is always taken from the centre source pixel, so the kernel never changes
				// transparency.
				dst[x + row] = Color.argb(Color.alpha(px[4]), red, green, blue);
			}
			// After each row is filtered, its outer columns in dst take their filtered inner
			// neighbours; src is left as the caller gave it.
			dst[row] = dst[row + 1];
			dst[(row + width) - 1] = dst[(row + width) - 2];
		}
		// Row 0 of dst is a plain copy of src row 0.
		System.arraycopy(src, 0, dst, 0, width);
		// The last row of dst receives src row height-2, the row just above the last one.
		System.arraycopy(src, width * (height - 2), dst, width * (height - 1), width);
	}

	/**
	 * Example: a 640x480 bitmap gives mR = 320.
	 */
	public void setSizes(int w, int h){
		mWidth = w;
		mHeight = h;
		mTunnelOffset = 1.25f;
		if(mWidth <= mHeight){
			mR = mHeight/2;
		} else {
			mR = mWidth/2;
		}
	}

	/**
	 * Builds a luminance-weighted saturation matrix and post-concatenates it onto cm. A seekbar
	 * value of 0 gives s = 1, which is the identity; -100 gives s = 0, which is grey from the
	 * weights.
	 */
	public ColorMatrix effectColor(ColorMatrix cm, int seekbar) {
		ColorMatrix m = new ColorMatrix();
		float rw, gw, bw;
		rw = 0.30858F;
		gw = 0.60938F;
		bw = 0.0818F;
		float s = seekbar / 100F + 1F;
		float c = 1F - s;
		float r = rw * c;
		float g = gw * c;
		float b = bw * c;
		m.set(new float[] {
				r + s, g, b, 0.0F, 0.0F,
				r, g + s, b, 0.0F, 0.0F,
				r, g, b + s, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F
		});
		cm.postConcat(m);
		return cm;
	}

	/**
	 * The gradient is transparent up to 55% of offset*r, 0x60 black at 80% and opaque black at
	 * 100%, and CLAMP keeps it black beyond that. For 640x480, the radius is 1.25 * 320 = 400,
	 * which is exactly the distance from the centre to each corner.
	 */
	public Paint hpaint(int w, int h, int r, float offset) {
		Shader sh = new RadialGradient(w / 2.0f, h / 2.0f, offset * r, new int[] { 0x00000000, 0x60000000,
				0xff000000 }, new float[] { 0.55f, 0.8f, 1.0f }, Shader.TileMode.CLAMP);
		Paint p = new Paint();
		p.setShader(sh);
		p.setAntiAlias(true);
		p.setDither(true);
		return p;
	}

	/**
	 * SRC_IN keeps the source only where the destination already has alpha.
	 */
	public Paint hpaint2() {
		Paint p = new Paint();
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		p.setAntiAlias(true);
		return p;
	}

	/**
	 * Decodes the noise drawable on every call and tiles it. Alpha 204 is 80% opacity, and SCREEN
	 * mode can only lighten the pixels underneath.
	 */
	public Paint npaint(Resources res) {
		Shader sh = new BitmapShader(BitmapFactory.decodeResource(res, R.drawable.noise), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Paint p = new Paint();
		p.setShader(sh);
		p.setAlpha(204);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		p.setAntiAlias(true);
		p.setDither(true);
		return p;
	}

	/**
	 * Copies the bitmap without any filter, then screens the noise over the whole area.
	 */
	public Bitmap drawNoise(Bitmap bitmap){
		Bitmap srcbitmap = null;
		try {
			setSizes(bitmap.getWidth(), bitmap.getHeight());
			srcbitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(srcbitmap);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.drawRect(0, 0, mWidth, mHeight, npaint(mRes));
			return srcbitmap;
		} catch (OutOfMemoryError e) {
			if (srcbitmap != null)
				srcbitmap.recycle();
			throw e;
		}
	}

	/**
	 * The vignette circle is drawn last so it darkens the noise as well. Its radius of mR*4 covers
	 * the whole bitmap, which lets the clamped black fill the corners.
	 */
	public Bitmap drawPinholeNoise(Bitmap bitmap, boolean hole, boolean noise){
		Bitmap srcbitmap = null;
		try {
			setSizes(bitmap.getWidth(), bitmap.getHeight());
			srcbitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(srcbitmap);
			canvas.drawBitmap(bitmap, 0, 0, getContrastPaint());
			if(noise)canvas.drawRect(0, 0, mWidth, mHeight, npaint(mRes));
			if(hole)canvas.drawCircle(mWidth/2.0f, mHeight/2.0f, (mR * 4), hpaint(mWidth, mHeight, mR, mTunnelOffset));
			return srcbitmap;
		} catch (OutOfMemoryError e) {
			if (srcbitmap != null)
				srcbitmap.recycle();
			throw e;
		}
	}

	/**
	 * Same sequence as drawPinholeNoise, with the colour step inserted after the contrast draw and
	 * before the noise and vignette.
	 */
	public Bitmap drawEffect(Bitmap bitmap, int colortype, boolean hole, boolean noise){
		Bitmap srcbitmap = null;
		try {
			setSizes(bitmap.getWidth(), bitmap.getHeight());
			srcbitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(srcbitmap);
			canvas.drawBitmap(bitmap, 0, 0, getContrastPaint());
			setColorEffect(canvas, srcbitmap, colortype);
			if(noise)canvas.drawRect(0, 0, mWidth, mHeight, npaint(mRes));
			if(hole)canvas.drawCircle(mWidth/2.0f, mHeight/2.0f, (mR * 4), hpaint(mWidth, mHeight, mR, mTunnelOffset));
			return srcbitmap;
		} catch (OutOfMemoryError e) {
			if (srcbitmap != null)
				srcbitmap.recycle();
			throw e;
		}
	}

	/**
	 * Redraws the bitmap onto its own canvas through each paint in turn, so where two paints are
	 * used, the second one works on the output of the first.
	 */
	private void setColorEffect(Canvas canvas, Bitmap srcbitmap, int colortype) {
		if (colortype == COLOR_EFFECT_TYPE_MONO) {
			canvas.drawBitmap(srcbitmap, 0, 0, bwpaint());
		} else if (colortype == COLOR_EFFECT_TYPE_MONO2) {
			canvas.drawBitmap(srcbitmap, 0, 0, bwpaint());
			canvas.drawBitmap(srcbitmap, 0, 0, spaint3());
		} else if (colortype == COLOR_EFFECT_TYPE_BRIGHT) {
			canvas.drawBitmap(srcbitmap, 0, 0, spaint());
			canvas.drawBitmap(srcbitmap, 0, 0, lpaint());
		} else if (colortype == COLOR_EFFECT_TYPE_VINTAGE) {
			canvas.drawBitmap(srcbitmap, 0, 0, spaint());
		} else if (colortype == COLOR_EFFECT_TYPE_SEPIA) {
			canvas.drawBitmap(srcbitmap, 0, 0, bwpaint());
			canvas.drawBitmap(srcbitmap, 0, 0, spaint2());
		} else if (colortype == COLOR_EFFECT_TYPE_COLOR1) {
			canvas.drawBitmap(srcbitmap, 0, 0, spaint2());
		}
	}

	/**
	 * Returns blurred pixels only and never writes to the bitmap itself. Weights fall off linearly
	 * from the centre, for example 1, 2, 3, 2, 1 for radius 2. The horizontal pass writes into r,
	 * g and b, and the vertical pass writes into pix.
	 */
	public int[] stackBlur(Bitmap bitmap, int radius){

        int[] pix = new int[bitmap.getWidth() * bitmap.getHeight()];
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int wm = w - 1;
        int hm = h - 1;
        int wh = w * h;
        int r[] = new int[wh];
        int g[] = new int[wh];
        int b[] = new int[wh];

        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int r1 = radius + 1;
        int p, yi, yp, yw;
        int[] rgb;
        int[][] stackl;
        int stackpointer;
        int stackstart;
        int rbs;
        int rsum, gsum, bsum, rinsum, ginsum, binsum, routsum, goutsum, boutsum;
        int[] vmin;

        stackl = new int[radius + radius + 1][3];
        vmin = new int[Math.max(w, h)];
        yw = yi = 0;

        // The weights sum to (radius+1)^2, which is divs (9 for radius 2), so dv divides any
        // weighted channel sum by divs through a table lookup.
        int divs = (radius + radius + 1 + 1) >> 1;
        divs *= divs;
        int[] dv = new int[256 * divs];

        for (int i = 0; i < 256 * divs; ++i) {
            dv[i] = (i / divs);
        }

        // Horizontal pass into the r, g, b channel arrays
        for (int y = 0; y < h; ++y) {
            rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
            for (int i = -radius; i <= radius; ++i) {
                // Indices past either edge are clamped, so edge pixels are repeated into the
                // window.
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                rgb = stackl[i + radius];
                rgb[0] = (p & 0x00ff0000) >> 16;
                rgb[1] = (p & 0x0000ff00) >> 8;
                rgb[2] = (p & 0x000000ff);
                rbs = r1 - Math.abs(i);
                rsum += rgb[0] * rbs;
                gsum += rgb[1] * rbs;
                bsum += rgb[2] * rbs;
                // Samples right of centre count as incoming; the centre and those to its left
                // count as outgoing.
                if (i > 0) {
                    rinsum += rgb[0];
                    ginsum += rgb[1];
                    binsum += rgb[2];
                } else {
                    routsum += rgb[0];
                    goutsum += rgb[1];
                    boutsum += rgb[2];
                }
            }
            stackpointer = radius;

            for (int x = 0; x < w; ++x) {

                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                // This reduces to (stackpointer + radius + 1) modulo the stack size, the slot
                // holding the oldest sample, which is about to be replaced.
                stackstart = stackpointer - radius + radius + radius + 1;
                rgb = stackl[stackstart % (radius + radius + 1)];
                routsum -= rgb[0];
                goutsum -= rgb[1];
                boutsum -= rgb[2];

                // The clamped right-hand index depends only on x, so it is computed on the first
                // row and reused for every other row.
                if (y == 0) {
                    vmin[x] = Math.min(x + radius + 1, wm);
                }
                p = pix[yw + vmin[x]];

                rgb[0] = (p & 0x00ff0000) >> 16;
                rgb[1] = (p & 0x0000ff00) >> 8;
                rgb[2] = (p & 0x000000ff);

                rinsum += rgb[0];
                ginsum += rgb[1];
                binsum += rgb[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                stackpointer = (stackpointer + 1) % (radius + radius + 1);
                rgb = stackl[(stackpointer) % (radius + radius + 1)];

                routsum += rgb[0];
                goutsum += rgb[1];
                boutsum += rgb[2];
                rinsum -= rgb[0];
                ginsum -= rgb[1];
                binsum -= rgb[2];

                ++yi;
            }
            yw += w;
        }
        // Vertical pass, writing opaque pixels back into pix
        for (int x = 0; x < w; ++x) {
            rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
            yp = -radius * w;
            for (int i = -radius; i <= radius; ++i) {
                // Rows above the top are clamped to row 0.
                yi = Math.max(0, yp) + x;
                rgb = stackl[i + radius];
                rgb[0] = r[yi];
                rgb[1] = g[yi];
                rgb[2] = b[yi];

                rbs = r1 - Math.abs(i);
                rsum += r[yi] * rbs;
                gsum += g[yi] * rbs;
                bsum += b[yi] * rbs;

                if (i > 0) {
                    rinsum += rgb[0];
                    ginsum += rgb[1];
                    binsum += rgb[2];
                } else {
                    routsum += rgb[0];
                    goutsum += rgb[1];
                    boutsum += rgb[2];
                }
                if (i < hm) {
                    yp += w;
                }
            }
            yi = x;
            stackpointer = radius;
            for (int y = 0; y < h; ++y) {
                // Output alpha is forced to 0xff, so any transparency in the source is lost.
                pix[yi] = (0xff000000 | dv[rsum] << 16 | dv[gsum] << 8 | dv[bsum]);

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                stackstart = stackpointer - radius + radius + radius + 1;
                rgb = stackl[stackstart % (radius + radius + 1)];

                routsum -= rgb[0];
                goutsum -= rgb[1];
                boutsum -= rgb[2];

                if (x == 0) {
                    // vmin is reused here as a row offset (index times w). The horizontal values
                    // are no longer needed, and the array holds max(w, h) entries, enough for
                    // either pass.
                    vmin[y] = Math.min(y + r1, hm) * w;
                }
                p = x + vmin[y];

                rgb[0] = r[p];
                rgb[1] = g[p];
                rgb[2] = b[p];

                rinsum += rgb[0];
                ginsum += rgb[1];
                binsum += rgb[2];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                stackpointer = (stackpointer + 1) % (radius + radius + 1);
                rgb = stackl[stackpointer];

                routsum += rgb[0];
                goutsum += rgb[1];
                boutsum += rgb[2];

                rinsum -= rgb[0];
                ginsum -= rgb[1];
                binsum -= rgb[2];

                yi += w;
            }
        }
        return pix;
    }

	/**
	 * Each lookup table is indexed by 0..255, so it needs at least 256 entries, and an entry above
	 * 255 would spill into the neighbouring channel's bits. Output alpha is forced opaque, and the
	 * source bitmap is only read.
	 */
	public Bitmap replaceColor(final Bitmap bitmap, char[] redlut, char[] greenlut, char[] bluelut) {
		Bitmap srcbitmap = null;
		try {
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			final int[] color = new int[width * height];
			bitmap.getPixels(color, 0, width, 0, 0, width, height);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					final int index = y * width + x;
					final int red = (color[index] & 0x00ff0000) >> 16;

					final int green = (color[index] & 0x0000ff00) >> 8;

					final int blue = color[index] & 0x000000ff;

					color[index] = 0xff000000 | redlut[red] << 16 | greenlut[green] << 8 | bluelut[blue];

				}
			}
			srcbitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			srcbitmap.setPixels(color, 0, width, 0, 0, width, height);

			return srcbitmap;
		} catch (OutOfMemoryError e) {
			if (srcbitmap != null)
				srcbitmap.recycle();
			throw e;
		}
	}
	/**
	 * A copy of the bitmap drawn through the colour matrix; a partial copy is recycled when memory
	 * runs out.
	 */
	protected Bitmap drawWithColorMatrix(Bitmap src, ColorMatrix matrix) {
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
			new Canvas(result).drawBitmap(src, 0, 0, paint);
			return result;
		} catch (OutOfMemoryError e) {
			if (result != null)
				result.recycle();
			throw e;
		}
	}

	/**
	 * h, s and b scale red, green and blue respectively, and cm, if it is not null, runs after
	 * that scaling. setConcat(m2, m1) applies m1 first, so the saturation factor taken from
	 * contrast comes last: 1 leaves the colours unchanged and 0 turns them grey.
	 */
	public Bitmap effectColorSaturation(Bitmap bitmap, float contrast, float h, float s, float b, ColorMatrix cm) {
		Bitmap srcbitmap = null;
		try {
			srcbitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			Canvas canvas = new Canvas(srcbitmap);

			ColorMatrix m1 = new ColorMatrix();
			m1.set(new float[] {
					h, 0.0f, 0.0f, 0.0f, 0.0f,
					0.0f, s, 0.0f, 0.0f, 0.0f,
					0.0f, 0.0f, b, 0.0f, 0.0f,
					0.0f, 0.0f, 0.0f, 1.0f, 0.0f
			});
			if (cm != null)
				m1.postConcat(cm);

			ColorMatrix m2 = new ColorMatrix();
			m2.setSaturation(contrast);

			ColorMatrix m3 = new ColorMatrix();
			m3.setConcat(m2, m1);

			paint.setColorFilter(new ColorMatrixColorFilter(m3));
			canvas.drawBitmap(bitmap, 0, 0, paint);

			return srcbitmap;
		} catch (OutOfMemoryError e) {
			if (srcbitmap != null)
				srcbitmap.recycle();
			throw e;
		}

	}

}
