/*
 * In the background, posts the most accurate of a set of locations to a server URL in encrypted
 * form, then reports the outcome through a delegate. The answer is read from the response's
 * Location header. When that header is absent, an analytics page view records the failure and the
 * response body is used instead. The delegate gets that string, or null after an exception or when
 * no response came back, so setDelegate must be called before the task runs.
 */
package jp.valdefen.network;

import android.content.Context;
import android.location.Location;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.valdefen.config.Config;
import jp.valdefen.util.AnalyticsUtil;
import jp.valdefen.util.DeviceUtil;
import jp.valdefen.util.HTTP;
import jp.valdefen.util.LocationUtil;
import jp.valdefen.util.SimpleHttpResponse;

public class PostLocationAsyncTask extends BetterAsyncTask<Void, Void, String> {
    String mPostUrl;
    Config mConfig;
    AnalyticsUtil analyticsUtil;
    /**
     * The empty default map is replaced by the constructor argument.
     */
    HashMap<String, Location> mLocations = new HashMap<>();

    public PostLocationAsyncTask(Context context, String postUrl, HashMap<String, Location> locations) {
        super(context);
        mPostUrl = postUrl;
        mLocations = locations;
        mConfig = new Config(context);
        analyticsUtil = new AnalyticsUtil(context);
    }

    @Override
    protected String doCheckedInBackground(Context context,
                                           Void... params) throws Exception {
        super.doCheckedInBackground(context, params);

        // 送信する位置情報
        ArrayList<Location> locations = new ArrayList<Location>();

        // 最も精度の高い位置情報を選択
        Location mostAccurateLocation = LocationUtil.getMostAccurateLocation(mLocations);
        // Only one location, the most accurate, is sent, though the encryption helper takes a
        // list.
        locations.add(mostAccurateLocation);

        // APIに送信するために暗号化
        String encryptedLocations = LocationUtil.getEncryptedLocations(locations);

        // HTTPリクエスト用POSTデータ
        Map<String, String> dataSet = new HashMap<String, String>();
        dataSet.put("location", encryptedLocations);
        // The chosen location's provider name is sent as a plain field beside the encrypted data.
        dataSet.put("locationProvider", mostAccurateLocation.getProvider());

        // The permission field is added only on rooted devices; otherwise it is absent rather than
        // set to another value.
        if (DeviceUtil.isPhoneRooted()) {
            dataSet.put("permission", "1");
        }

        String location = null;
        String error = null;
        String body = null;
        // Cookies are rebuilt from Config on each run.
        SimpleHttpResponse res = HTTP.executePost(mPostUrl, dataSet, HTTP.createCookies(mConfig));
        if(res != null ) {
            // Location指定があっても、指定値が空の場合があるのでチェック
            String locationHeader = res.getFirstHeader("Location");
            // The header is used when present; the body and failure reason are read only when it
            // is missing.
            if (locationHeader != null) {
                location = locationHeader;
            } else {
                error = res.getFirstHeader("X-LOCATION-FAILURE-REASON");
                body = res.getBody();
                if (error != null) {
                    // With a failure-reason header, the tracked path carries that reason before
                    // "a" and the version name; without one, "a" follows the prefix directly.
                    analyticsUtil.trackPageView("/error/location/platform/"+error+"/"+ "a" +"/"+mConfig.getVersionName());
                } else {
                    analyticsUtil.trackPageView("/error/location/platform/"+""+"a"+"/"+mConfig.getVersionName());
                }
                // On failure the body becomes the result, passed to the delegate in the same
                // string as a header value would be.
                location = body;
            }
        }

        // Stays null when executePost returned null.
        return location;
    }

    @Override
    protected void after(Context context, String result) {
        mDelegate.onPostLocation(result);
    }

    @Override
    protected void handleError(Context context, Exception e) {
        // Exceptions reach the delegate as a null result, the same as when no response arrived.
        mDelegate.onPostLocation(null);
    }

    // MARK - delegate

    PostLocationAsyncTaskDelegate mDelegate;

    public void setDelegate(PostLocationAsyncTaskDelegate delegate) {
        mDelegate = delegate;
    }

    public PostLocationAsyncTaskDelegate getDelegate() {
        return mDelegate;
    }
}
