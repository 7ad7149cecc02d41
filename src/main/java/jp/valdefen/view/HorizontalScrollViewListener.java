/*
 * Callbacks for the scroll and size changes of an ObservableHorizontalScrollView; the scroll
 * callback also says whether the view is at its right end.
 */
package jp.valdefen.view;

/**
 * ObservableHorizontalScrollViewのスクロールとサイズ変化を受け取るリスナー。
 */
public interface HorizontalScrollViewListener {
    void onScrollChanged(ObservableHorizontalScrollView scrollView, int l, int t,
                         int oldl, int oldt, boolean isRightEnd);

    void onSizeChanged(ObservableHorizontalScrollView scrollView, int w, int h,
                       int oldw, int oldh);
}
