/*
 * POSTs postData as form fields with cookies and reports the response body or the failure to the
 * listener inherited from HttpRequestAsyncTask. Cookies come either from the saved Config or from
 * the caller.
 */
package jp.valdefen.network;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.valdefen.config.Config;
import jp.valdefen.util.HTTP;

public class HttpFormRequestAsyncTask extends HttpRequestAsyncTask {
    private Map<String, String> postData;

    public HttpFormRequestAsyncTask(Context context, String url,
            Map<String, String> postData) {
        super(context, url);
        this.postData = postData;
        Config config = new Config(context);
        cookies = HTTP.createCookies(config);
    }

    public HttpFormRequestAsyncTask(Context context, String url,
            Map<String, String> postData, List<String> cookies) {
        // Uses the caller's cookie list as given, without reading Config.
        super(context, url, cookies);
        this.postData = postData;
    }

    @Override
    protected String doCheckedInBackground(Context context, Void... params)
            throws Exception {
        String result = HTTP.post(url, postData, cookies);

        // HttpRequestに失敗した場合
        if (result == null) {
            // A null body from HTTP.post becomes an exception, so BetterAsyncTask calls
            // handleError instead of after.
            throw new Exception();
        }

        return result;
    }

    @Override
    protected void after(Context context, String result) {
        if (listener != null) {
            // The listener is optional; with none set, the result is dropped.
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
