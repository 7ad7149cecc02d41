package jp.valdefen.util;

import android.content.Context;

import java.util.HashMap;

import jp.valdefen.R;

/**
 * One area of the areas JSON (type, id, name, and for a city its coordinates). Its toString() is
 * the name, which is what the spinners show. The "no selection" entry has a name and no id.
 */
@SuppressWarnings("unchecked")
public class AreaHashMap<K, V> extends HashMap<K, V> {
    private static final String KEY_AREA_TYPE = "areaType";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    public void putNoAreaInfo(Context context) {
        // Only the name is set, so getId() returns null for this entry while toString() still
        // gives a label.
        put((K) KEY_NAME, (V) context.getString(R.string.area_no_selection));
    }

    public void putAreaType(String areaType) {
        put((K) KEY_AREA_TYPE, (V) areaType);
    }

    public String getAreaType() {
        return (String) get(KEY_AREA_TYPE);
    }

    public void putId(Integer id) {
        put((K) KEY_ID, (V) id);
    }

    /**
     * Null when no id was put, as for the no-selection entry.
     */
    public Integer getId() {
        return (Integer) get(KEY_ID);
    }

    public void putName(String name) {
        put((K) KEY_NAME, (V) name);
    }

    public String getName() {
        return (String) get(KEY_NAME);
    }

    public void putLatitude(double latitude) {
        put((K) KEY_LATITUDE, (V) Double.valueOf(latitude));
    }

    /**
     * Unboxing throws NullPointerException when no latitude was put. Only cities carry
     * coordinates.
     */
    public double getLatitude() {
        return (Double) get(KEY_LATITUDE);
    }

    public void putLongitude(double longitude) {
        put((K) KEY_LONGITUDE, (V) Double.valueOf(longitude));
    }

    /**
     * Unboxing throws NullPointerException when no longitude was put.
     */
    public double getLongitude() {
        return (Double) get(KEY_LONGITUDE);
    }

    @Override
    public String toString() {
        // What the spinners show; null for an entry that has no name.
        return getName();
    }
}
