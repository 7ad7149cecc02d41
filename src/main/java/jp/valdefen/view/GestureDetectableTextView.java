/*
 * A TextView that feeds each touch event both to a GestureDetector and to the normal TextView
 * handling. A single tap reaches onSingleTapUp, which a subclass may override.
 */
package jp.valdefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * タップなどのジェスチャーをサブクラスに渡すTextView。
 * クリックなど通常のタッチ処理もそのまま行う。
 */
public class GestureDetectableTextView extends TextView {
    private final GestureDetector gestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true from onDown lets the detector follow the rest of the gesture;
                    // false would make it drop the tap.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return GestureDetectableTextView.this.onSingleTapUp(e);
                }
            });

    public GestureDetectableTextView(Context context) {
        super(context);
    }

    public GestureDetectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureDetectableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        // The detector runs first, then the normal handling; the event counts as consumed if
        // either one took it.
        return super.onTouchEvent(event) || handled;
    }

    /**
     * タップされた時に呼ばれる。処理したらtrueを返す。
     */
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
