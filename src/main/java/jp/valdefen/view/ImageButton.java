/*
 * An image button that dims itself when disabled: each setEnabled call also sets its alpha, fully
 * opaque when enabled and mostly transparent when disabled.
 */
package jp.valdefen.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * 表示切り替えをできるようにしたImageButton。
 * アルファ度で透過率を変える。
 */
public class ImageButton extends AppCompatImageButton {
    private final int DISABLE_ALPHA_LEVEL = 75;
    private final int ENABLE_ALPHA_LEVEL = 255;

    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The int argument selects ImageView's 0–255 image alpha rather than the float view alpha,
        // so 75 leaves about 29% opacity.
        this.setAlpha(enabled ? ENABLE_ALPHA_LEVEL : DISABLE_ALPHA_LEVEL);
    }
}
