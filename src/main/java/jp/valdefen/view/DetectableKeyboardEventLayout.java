/*
 * Guesses whether the soft keyboard is showing from this layout's own resizes. It reports each
 * change once to a KeyboardListener and keeps the latest guess for isShownKeyboard.
 */
package jp.valdefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * ソフトキーボードの表示・非表示を高さの変化で検知するルートのLinearLayout。
 */
public class DetectableKeyboardEventLayout extends LinearLayout {
    private KeyboardListener keyboardListener;
    private boolean isShownKeyboard = false;

    public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    public boolean isShownKeyboard() {
        return isShownKeyboard;
    }

    /**
     * 幅が変わらずに高さだけ縮んだらキーボードが出た、伸びたら消えたとみなす。
     * 初回のレイアウトと回転(幅の変化)は無視する。
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh 0 is the first layout and a width change is a rotation. Until a listener is set, no
        // resize is tracked, so the flag can be stale when one arrives.
        if (oldh == 0 || w != oldw || keyboardListener == null) {
            return;
        }
        // The flag keeps a second shrink, such as the keyboard changing height, from reporting
        // "shown" twice.
        if (h < oldh && !isShownKeyboard) {
            isShownKeyboard = true;
            keyboardListener.onKeyboardShown();
        } else if (h > oldh && isShownKeyboard) {
            isShownKeyboard = false;
            keyboardListener.onKeyboardHidden();
        }
    }

    public interface KeyboardListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }
}
