/*
 * A span that holds a changeable type code and an optional listener; a click on the span's text
 * passes the clicked view and the current type to that listener.
 */
package jp.valdefen.libs;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span that tells its listener which kind of link was clicked.
 */
public class CSpan extends ClickableSpan {
    public interface OnClickListener {
        void onClick(View view, int type);
    }

    /**
     * Read at click time, so a setType after the span is attached changes what later clicks
     * report.
     */
    private int type;
    private OnClickListener listener;

    public CSpan(int type) {
        this.type = type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        // Without a listener, a click does nothing.
        if (listener != null) {
            listener.onClick(widget, type);
        }
    }
}
