/*
 * A grid view for the menu that slides in from and out to the right. show makes it visible and
 * then sets the enter animation; hide sets the exit animation and then hides it. It registers
 * itself as its own scroll listener, but both callbacks do nothing.
 */
package jp.valdefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.GridView;

import jp.valdefen.R;

/**
 * メニューを表示するGridView。
 * 表示切り替えも担っている。
 */
public class MenuGridView extends GridView implements
        AbsListView.OnScrollListener {

    public MenuGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnScrollListener(this);
    }

    public Boolean getIsShow() {
        Boolean isShow = true;
        // Only GONE counts as hidden; INVISIBLE is still reported as shown.
        if (this.getVisibility() == GONE) {
            isShow = false;
        }
        return isShow;
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
        this.setAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.menu_rightin));
    }

    public void hide() {
        this.setAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.menu_rightout));
        this.setVisibility(View.GONE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
