/*
 * A vertical button with an icon over a label, built in code, whose background colour follows the
 * pressed and selected states. setButton swaps in a new label and link and starts an asynchronous
 * icon load. getTargetUrl returns the link, so the click listener that FooterButtonContainer sets
 * can read where to go.
 */
package jp.valdefen.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.droidfu.imageloader.ImageLoader;

import jp.valdefen.R;

/**
 * アイコンとラベルを縦に並べたボタン。
 * タップされるとリンク先(targetUrl)をリスナーに渡してもらう。
 */
public class FooterButton extends LinearLayout {
    private final ImageView iconView;
    private final TextView labelView;
    private String targetUrl;

    public FooterButton(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        // StateListDrawable takes the first state that matches, so a pressed selected button shows
        // the pressed colour. A button that is neither pressed nor selected matches no state and
        // shows no colour.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_pressed },
                new ColorDrawable(getResources().getColor(R.color.footer_button_pressed)));
        background.addState(new int[] { android.R.attr.state_selected },
                new ColorDrawable(getResources().getColor(R.color.footer_button_selected)));
        setBackgroundDrawable(background);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Height 0 with weight 1 gives the icon all the height the label leaves over, since the
        // label only wraps its text.
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        labelView.setGravity(Gravity.CENTER);
        // One line with an end ellipsis keeps a long name from making the label taller, which
        // would shrink the icon.
        labelView.setSingleLine();
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * 表示を入れ替える。アイコンは読み込み終わるまで空になる。
     */
    void setButton(String label, String iconUrl, String link) {
        labelView.setText(label);
        targetUrl = link;
        // Clearing first keeps a reused button from showing the previous icon while the new one
        // loads, or keeping it when iconUrl is null.
        iconView.setImageDrawable(null);
        if (iconUrl != null) {
            ImageLoader.start(iconUrl, iconView);
        }
    }

    public String getTargetUrl() {
        return targetUrl;
    }
}
