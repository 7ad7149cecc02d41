/*
 * Wraps one FooterButton that fills the frame, and keeps the label as the title plus an optional
 * app id. The constructor and updateButton both pass the label, icon and link on to the button's
 * setButton. The click listener is set on the inner button, so it receives the FooterButton as its
 * view, not this container.
 */
package jp.valdefen.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FooterButtonを1つ持つFrameLayout。
 * フッターとAppPickerに並べられ、AppPickerではコンテキストメニューの対象になる。
 */
public class FooterButtonContainer extends FrameLayout {
    private final FooterButton footerButton;
    private final String appId;
    private String title;

    public FooterButtonContainer(Context context, String label, String iconUrl, String link) {
        // In the footer there is no app id, so getAppId returns null.
        this(context, label, iconUrl, link, null);
    }

    /**
     * AppPicker用。appIdはショートカット作成に使われる。
     */
    public FooterButtonContainer(Context context, String label, String iconUrl, String link,
                                 String appId) {
        super(context);
        this.appId = appId;
        footerButton = new FooterButton(context);
        // The button covers the container, so it takes the long press too; the context menu
        // then climbs to the container, which may be registered for it.
        footerButton.setLongClickable(true);
        addView(footerButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updateButton(label, iconUrl, link);
    }

    public void updateButton(String label, String iconUrl, String link) {
        // The title is kept in step with the button's label, so getTitle reflects the latest
        // update.
        title = label;
        footerButton.setButton(label, iconUrl, link);
    }

    /**
     * クリックはFooterButton自身を引数にしてlistenerに渡る。
     */
    public void setOnFooterButtonClickListener(View.OnClickListener listener) {
        footerButton.setOnClickListener(listener);
    }

    public String getTitle() {
        return title;
    }

    public String getTargetUrl() {
        return footerButton.getTargetUrl();
    }

    public String getAppId() {
        return appId;
    }
}
