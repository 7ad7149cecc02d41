/*
 * Fills the horizontal app strip. It finds the scroll view inside the given root, clears its
 * container and adds one FooterButtonContainer per app. Each button is sized to a fixed fraction
 * of the root's width, sends its clicks to the given listener and is registered for the activity's
 * context menu. The button whose URL equals the current page is shown selected.
 */
package jp.valdefen.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import jp.valdefen.R;
import jp.valdefen.ValdefenApp;

/**
 * アプリのアイコンを横に並べる帯。
 * ObservableHorizontalScrollViewの中のapp_picker_containerにアプリ毎のFooterButtonContainerを並べる。
 */
public class AppPicker extends LinearLayout {

    public AppPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 並べ直す。ボタンの幅はrootの幅のMAX_SHOW分の1。
     * 表示中のページがアプリのURLならそのボタンを選択状態にする。
     */
    public void populateApps(Activity activity, LinearLayout root, View.OnClickListener listener,
                             List<ValdefenApp> apps, String currentUrl) {
        ObservableHorizontalScrollView hScroll =
                (ObservableHorizontalScrollView) root.findViewById(R.id.app_picker_hscroll);
        LinearLayout container = hScroll.getAppPickerContainer();
        container.removeAllViews();

        // Integer division, and root must already be laid out: before layout getWidth() is 0 and
        // every button gets zero width. Example: a 1080 px root with a MAX_SHOW of 4 gives 270 px
        // per button.
        int width = root.getWidth() / ObservableHorizontalScrollView.MAX_SHOW;
        for (ValdefenApp app : apps) {
            FooterButtonContainer button = new FooterButtonContainer(activity, app.getName(),
                    app.getIconUrl(), app.getUrl(), app.getId());
            button.setOnFooterButtonClickListener(listener);
            activity.registerForContextMenu(button);
            // An app without a URL is never selected, even when currentUrl is also null.
            button.setSelected(app.getUrl() != null && app.getUrl().equals(currentUrl));
            container.addView(button, new LayoutParams(width, LayoutParams.MATCH_PARENT));
        }
    }
}
