package jp.valdefen.api.docomo;

import android.content.Context;
import android.util.Log;

import jp.valdefen.ValdefenApplication;
import jp.valdefen.util.HTTP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sp-mode location API, reachable on DoCoMo's mobile network.
 */
public class DoCoMoAPI {
    private static final String TAG = "DoCoMoAPI";
    /**
     * Not final, so it can be reassigned before a request.
     */
    public static String URL_LOCATION = "https://spmode.ne.jp/api/location?apikey=YOUR_SPMODE_API_KEY";

    public DoCoMoAPI(Context context) {
    }

    public static boolean isAvailableDoCoMoAPI(ValdefenApplication application) {
        // Both conditions must hold: a DoCoMo SIM and an active mobile network. On Wi-Fi this is
        // false.
        return application.isCarrierDoCoMo() && application.isMobileConnectivity();
    }

    /**
     * The answer, or null when the API cannot be reached or answers no JSON of its kind.
     */
    public DoCoMoLocationInfo getLocationInfo() {
        String body = HTTP.get(URL_LOCATION, null);
        if (body == null) {
            return null;
        }
        try {
            // A body missing "result", or on success a location field, throws here and gives null.
            return new DoCoMoLocationInfo(new JSONObject(body));
        } catch (JSONException e) {
            Log.w(TAG, "getLocationInfo: " + e);
            return null;
        }
    }
}
