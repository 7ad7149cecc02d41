/*
 * Sends postData by POST with cookies built from the saved Config, then hands the response body or
 * the error to the listener. Before building the cookies it passes the version name from Config to
 * HTTP.
 */
package jp.valdefen.network;

import android.content.Context;

import java.util.Map;

import jp.valdefen.config.Config;
import jp.valdefen.util.HTTP;

public class HttpPostAsyncTask extends HttpRequestAsyncTask {
    private Map<String, String> postData;

    public HttpPostAsyncTask(Context context, String url,
            Map<String, String> postData) {
        super(context, url);
        this.postData = postData;
        Config config = new Config(context);
        HTTP.setAppVersion(config.getVersionName());
        cookies = HTTP.createCookies(config);
    }

    public void setListener(HttpRequestListener listener) {
        // Same effect as the inherited setter.
        this.listener = listener;
    }

    @Override
    protected String doCheckedInBackground(Context context, Void... params)
            throws Exception {
        String result = HTTP.post(url, postData, cookies);

        // HttpRequestに失敗した場合
        if (result == null) {
            // A null body becomes an exception, so BetterAsyncTask calls handleError instead of
            // after.
            throw new Exception();
        }

        return result;
    }

    @Override
    protected void after(Context context, String result) {
        if (listener != null) {
            // With no listener set, the response is dropped.
            listener.onReceiveResponse(this, result);
        }
    }

    @Override
    protected void handleError(Context context, Exception error) {
        if (listener != null) {
            listener.onReceiveError(this, error);
        }
    }

}
