/*
 * Turns one parsed API answer into its result code and, only when the code is a success, a
 * Location. A success answer lacking latitude, longitude, accuracy or time, or any answer lacking
 * result.code, throws JSONException from the constructor.
 */
package jp.valdefen.api.docomo;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An sp-mode location API answer: {"result":{"code":..},"latitude":..,"longitude":..,
 * "accuracy":..,"time":..}; the location only when the code is a success.
 */
public class DoCoMoLocationInfo {
    /**
     * Provider name of the built Location; ValdefenApplication keys fixes by provider, so this one
     * is kept apart from GPS and network fixes.
     */
    private static final String PROVIDER = "DoCoMoSPApi";

    private final ResultInfo resultInfo;
    private final Location location;

    public DoCoMoLocationInfo(JSONObject json) throws JSONException {
        resultInfo = new ResultInfo(json.getJSONObject("result").getInt("code"));
        if (resultInfo.isSuccess()) {
            location = new Location(PROVIDER);
            location.setLatitude(json.getDouble("latitude"));
            location.setLongitude(json.getDouble("longitude"));
            // The accuracy is read as a double and narrowed to the float that Location keeps.
            location.setAccuracy((float) json.getDouble("accuracy"));
            location.setTime(json.getLong("time"));
        } else {
            // A non-success code leaves the location null; getResultInfo still tells which case it
            // was.
            location = null;
        }
    }

    public ResultInfo getResultInfo() {
        return resultInfo;
    }

    public Location getLocation() {
        return location;
    }
}
