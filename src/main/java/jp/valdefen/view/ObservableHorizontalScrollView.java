/*
 * A horizontal scroll view over a row of footer button containers. It forwards size and scroll
 * changes to one optional listener, adding whether the scroll has reached the right end. After
 * inflation it holds the inner LinearLayout. setScroll jumps to the start of the page of MAX_SHOW
 * buttons that contains a position, and getFooterButtonContainer reads a child by index.
 */
package jp.valdefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import jp.valdefen.R;

/**
 * AppPickerのButtonContainerを並べるScrollView。
 * スクロール状態をリスナーに通知し、indexからButtonContainerを特定したりする。
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    private static final String TAG = "ObservableHorizontalScrollView";

    /**
     * Page size used by setScroll to round positions down to the first button of a group.
     */
    public final static int MAX_SHOW = 4;

    private LinearLayout appPickerContainer;

    private HorizontalScrollViewListener scrollViewListener = null;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs,
                                          int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        appPickerContainer = (LinearLayout) findViewById(R.id.app_picker_container);
    }

    public void setHorizontalScrollViewListener(
            HorizontalScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (scrollViewListener != null) {
            scrollViewListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            // Computed only when a listener exists, from the new left offset.
            boolean isRightEnd = isRightEnd(l);
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt,
                    isRightEnd);
        }
    }

    /**
     * 左端かどうかを返す
     */
    public boolean isLeftEnd() {
        boolean isLeftEnd;
        if (computeHorizontalScrollOffset() == 0) {
            isLeftEnd = true;
        } else {
            isLeftEnd = false;
        }
        return isLeftEnd;
    }

    /**
     * 右端かどうかを返す
     */
    public boolean isRightEnd(int l) {
        boolean isRightEnd;
        // The right end is reached when the offset equals content width minus visible width; for
        // example, content 1000 and visible 400 give 600.
        if (l == computeHorizontalScrollRange()
                - computeHorizontalScrollExtent()) {
            isRightEnd = true;
        } else {
            isRightEnd = false;
        }
        return isRightEnd;
    }

    public void setScroll(int position, int icon_size) {

        // position が0-3 なら0、4-7なら4へ、というような変換を行う。
        int newPosition = MAX_SHOW * (position / MAX_SHOW);

        // For example, position 6 becomes 4. When there is no child at that index the view scrolls
        // back to 0.
        FooterButtonContainer child = getFooterButtonContainer(newPosition);
        int left;
        if (child != null) {
            left = child.getLeft();
        } else {
            left = 0;
        }
        int top = 0;
        scrollTo(left, top);
    }

    /**
     * 特定のIndexのFooterButtonを返す。
     */
    public FooterButtonContainer getFooterButtonContainer(int index) {
        // Returns null for an index outside the children; any child that is not a
        // FooterButtonContainer makes the cast fail.
        return (FooterButtonContainer) appPickerContainer.getChildAt(index);
    }

    public LinearLayout getAppPickerContainer() {
        return appPickerContainer;
    }
}
