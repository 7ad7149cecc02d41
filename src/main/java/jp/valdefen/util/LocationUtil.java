package jp.valdefen.util;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil {
    /** The accuracy (m) a check-in needs; StartActivity uses the same bound. */
    private static final float ENOUGH_ACCURACY = 60.0F;

    /**
     * The location with the smallest accuracy radius, or null when there is none.
     */
    public static Location getMostAccurateLocation(HashMap<String, Location> locations) {
        Location best = null;
        for (Location location : locations.values()) {
            // Strict less-than, so on equal accuracy the first location in the map's iteration
            // order wins. An empty map gives null.
            if (best == null || location.getAccuracy() < best.getAccuracy()) {
                best = location;
            }
        }
        return best;
    }

    /**
     * The locations as a JSON array of {latitude, longitude, accuracy, time, provider}, encrypted.
     */
    public static String getEncryptedLocations(ArrayList<Location> locations) throws JSONException {
        JSONArray array = new JSONArray();
        for (Location location : locations) {
            JSONObject json = new JSONObject();
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy", (double) location.getAccuracy());
            json.put("time", location.getTime());
            json.put("provider", location.getProvider());
            array.put(json);
        }
        // The whole array is encrypted as one string. An empty list still gives the encrypted form
        // of "[]".
        return Crypto.encrypt(array.toString());
    }

    /**
     * The radius (m) of the accuracy circle drawn round the pin.
     */
    public static int getAccuracyForPin(Location location) {
        // Rounded up, so the circle never draws smaller than the reported radius. For example,
        // 12.1 m gives 13.
        return (int) Math.ceil(location.getAccuracy());
    }

    public static boolean hasEnoughAccuracy(Location location) {
        // The bound is inclusive, so exactly 60.0 m passes. A null location never has enough
        // accuracy.
        return location != null && location.getAccuracy() <= ENOUGH_ACCURACY;
    }
}
