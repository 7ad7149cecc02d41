/*
 * Base background HTTP task: by default it GETs url with cookies, then passes the body or the
 * error to an optional HttpRequestListener. Subclasses replace the request in
 * doCheckedInBackground and reuse the url, cookies and listener fields.
 */
package jp.valdefen.network;

import android.content.Context;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.List;

import jp.valdefen.config.Config;
import jp.valdefen.util.HTTP;

public class HttpRequestAsyncTask extends BetterAsyncTask<Void, Void, String> {

    protected HttpRequestListener listener;
    protected String url;
    protected List<String> cookies;

    /**
     * A number the caller sets so one listener can tell several tasks apart; the task itself never
     * reads it.
     */
    private int tag;

    public void setListener(HttpRequestListener listener) {
        this.listener = listener;
    };

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public HttpRequestAsyncTask(Context context, String url) {
        super(context);
        this.url = url;
        Config config = new Config(context);
        // Cookies are built from the saved Config when the caller supplies none.
        cookies = HTTP.createCookies(config);
    }

    public HttpRequestAsyncTask(Context context, String url, List<String> cookies) {
        super(context);
        this.url = url;
        this.cookies = cookies;
    }

    @Override
    protected String doCheckedInBackground(Context context, Void... params)
            throws Exception {
        String result = HTTP.get(url, cookies);

        // HttpRequestに失敗した場合
        if (result == null) {
            // A null result from HTTP.get becomes an exception, so BetterAsyncTask calls
            // handleError rather than after.
            throw new Exception();
        }

        return result;
    }

    @Override
    protected void after(Context context, String result) {
        if (listener != null) {
            listener.onReceiveResponse(this, result);
        }
    }

    @Override
    protected void handleError(Context context, Exception error) {
        // Errors are dropped when no listener is set.
        if (listener != null) {
            listener.onReceiveError(this, error);
        }
    }

}
