/*
 * A title text view that scrolls a web view back to its top on a single tap. The web view can be
 * set directly, or it is looked up lazily in the hosting activity using a resource id read from
 * the custom attribute targetToDoubleTapScroll.
 */
package jp.valdefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import jp.valdefen.StartActivity;

public class TitleTextView extends GestureDetectableTextView {
	private WebView webView = null;
	private int rid = 0;
	public TitleTextView(Context context) {
		super(context);
	}
	public TitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor reads the attribute; it is 0 when the attribute is absent, as it
		// also is with the other constructors.
		rid = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/" + context.getApplicationContext().getPackageName(),
				"targetToDoubleTapScroll", 0);
	}

	public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * タップ時にscrollさせたいWebViewを登録する
	 */	
	public void setWebView(WebView webView) {
		this.webView  = webView;
	}
	
	/**
	 * タップ時にscrollさせたいWebViewを取得する
	 */	
	public WebView getWebView() {
		if(webView == null) {
			// Requires the context to be a StartActivity; once found, the web view is kept for
			// later taps.
			webView = (WebView)((StartActivity)getContext()).findViewById(rid);
		}
		return webView;
	}	
	/**
	 * タップ時にwebviewをスクロールして先頭に持ってくる
	 */	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		// The WebView keeps its horizontal offset while its vertical position goes to the top.
		if(null != getWebView()) getWebView().scrollTo(getWebView().getScrollX(), 0);

		// The tap is reported as handled only when a web view was found.
		return (null != getWebView());
	}
	
	
}
