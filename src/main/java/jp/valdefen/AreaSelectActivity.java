/*
 * Lets the user pick a city from an area tree downloaded as JSON and returns its id and name to
 * the caller. onCreate starts the HTTP request and the map load. onReceiveResponse parses the tree
 * recursively through createAreaMap and createAreaList into mAreaInfo, records which prefecture
 * and city hold the incoming city id, then fills the two spinners and centres the map. Picking a
 * prefecture swaps the city list and picking a city moves the map. The right button returns the
 * city with RESULT_OK; the left button, the back key or a load error return RESULT_CANCELED.
 */
package jp.valdefen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.valdefen.network.HttpRequestAsyncTask;
import jp.valdefen.network.HttpRequestListener;
import jp.valdefen.util.AreaHashMap;
import jp.valdefen.util.DialogUtil;
import jp.valdefen.util.MapUtil;
import jp.valdefen.view.LoadingPanel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaSelectActivity extends FragmentActivity implements View.OnClickListener, HttpRequestListener,
        AdapterView.OnItemSelectedListener, OnMapReadyCallback, GoogleMap.OnMyLocationClickListener {
    public static final String TAG = "AreaSelectActivity";

    /**
     * These keys are used both to read the current selection from the starting intent and to
     * return the chosen city in the result intent.
     */
    public static final String EXTRA_KEY_AREANAME = "areaName";
    public static final String EXTRA_KEY_CITYID = "cityId";

    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;

    /**
     * City id passed in by the caller. createAreaList compares every parsed entry against it to
     * find the initial selection, and setResultAndFinish overwrites it with the chosen id.
     */
    private int mCityId;
    /**
     * These hold the spinner positions and parent ids of the prefecture and city that contain
     * mCityId, recorded during parsing. The positions count the leading no-selection entry when
     * one is added.
     */
    private int mCityIndex;
    private int mPrefectureId;
    private int mPrefectureIndex;
    private int mCountryId;
    /**
     * Number of onItemSelected calls still to be ignored.
     */
    private int mInitListenerCnt;
    /**
     * One-item list holding only the no-selection entry. The city spinner shows it while the
     * prefecture spinner is on its own no-selection entry.
     */
    private ArrayList<AreaHashMap<String, Object>> mNoAreaInfo;
    private String mAreaName;
    /**
     * Child lists are keyed first by the parent's area type and then by the parent's id. So
     * "COUNTRY" maps a country id to its prefectures, and "PREFECTURE" maps a prefecture id to its
     * cities.
     */
    private HashMap<String, HashMap<Integer, ArrayList<AreaHashMap<String, Object>>>> mAreaInfo;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Shown with cancelable false while the area JSON loads, and closed by
     * dismissBlockingLoadingPanel.
     */
    private Dialog dialog;
    /**
     * Set once the entry with id mCityId has been parsed. After that the parser stops updating the
     * recorded ids and positions.
     */
    private boolean mSelectedFound;

    private static final int MAP_TYPE_GEOCODER = 1;
    private static final int MAP_TYPE_JSON = 2;

    private static final int DEFAULT_MAP_ZOOM_LEVEL = 14;

    /**
     * Chooses how setMap centres the camera: from the selected city's stored coordinates, or by
     * geocoding its name.
     */
    private int mMapType = MAP_TYPE_JSON;
    private Geocoder mGeocoder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.area_select);

        Button button = (Button) findViewById(R.id.button_left);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.button_right);
        button.setOnClickListener(this);

        // Extras must be present. A missing city id reads as 0 through Bundle.getInt.
        mCityId = getIntent().getExtras().getInt(EXTRA_KEY_CITYID);
        mAreaName = getIntent().getExtras().getString(EXTRA_KEY_AREANAME);

        mSelectedFound = false;

        // colotwiからの場合は文言変更
        String postFrom = getIntent().getExtras().getString("postFrom");
        if (postFrom != null && postFrom.equals("colotwi")) {
            TextView tv = (TextView) findViewById(R.id.text_title);
            tv.setText(R.string.photo_submit_screen_title_coltwi);
        }

        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_location_confirm);
        mMapFragment.getMapAsync(this);

        // Built once and shared by every later switch to a no-selection prefecture.
        AreaHashMap<String, Object> noArea = new AreaHashMap<String, Object>();
        noArea.putNoAreaInfo(getApplicationContext());
        mNoAreaInfo = new ArrayList<AreaHashMap<String, Object>>();
        mNoAreaInfo.add(noArea);

        // 最初の2回の選択イベントは無視する
        mInitListenerCnt = 2;

        // Blocks input until onReceiveResponse or onReceiveError dismisses it.
        showBlockingLoadingPanel(R.string.loading, false);

        // 地域選択用Json読み込み
        String url = getValdefenApplication().getConfig().getUrlOfAreas();
        // The flow continues in the listener callbacks onReceiveResponse and onReceiveError.
        HttpRequestAsyncTask task = new HttpRequestAsyncTask(getApplicationContext(), url);
        task.setListener(this);
        task.execute(new Void[]{null});
    }

    /**
     * Fills the prefecture spinner with the prefectures of mCountryId and the city spinner with
     * the cities of mPrefectureId, then selects the positions recorded while parsing. Despite the
     * inline labels, the first adapter holds prefectures and the second holds cities. This needs
     * mAreaInfo to be fully built.
     */
    private void setSpinner() {
        // 国
        ArrayAdapter<AreaHashMap<String, Object>> adapter = new ArrayAdapter<AreaHashMap<String, Object>>(
                getApplicationContext(), android.R.layout.simple_spinner_item, mAreaInfo.get("COUNTRY").get(mCountryId));
        // ドロップダウン
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // アダプターの設定
        Spinner s = (Spinner) findViewById(R.id.spinner_prefecture);
        s.setAdapter(adapter);
        s.setPrompt(getString(R.string.area_name_prefecture));
        s.setSelection(mPrefectureIndex);
        s.setOnItemSelectedListener(this);

        // 都道府県
        adapter = new ArrayAdapter<AreaHashMap<String, Object>>(getApplicationContext(),
                android.R.layout.simple_spinner_item, mAreaInfo.get("PREFECTURE").get(mPrefectureId));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // アダプターの設定
        s = (Spinner) findViewById(R.id.spinner_city);
        s.setAdapter(adapter);
        s.setPrompt(getString(R.string.area_name_city));
        s.setSelection(mCityIndex);
        s.setOnItemSelectedListener(this);
    }

    /**
     * Builds the child list of parent, recursing through createAreaMap for each child, and files
     * it in mAreaInfo under the parent's type and id. A no-selection entry goes first unless there
     * is exactly one child, so positions are i + offset. Example: a country with three prefectures
     * whose second one (i = 1) holds the city gives mPrefectureIndex 2. A prefecture with a single
     * city gives offset 0 and mCityIndex 0. Until a match is found, the positions end on the last
     * child.
     */
    private void createAreaList(JSONArray list, AreaHashMap<String, Object> parent) throws JSONException {
        ArrayList<AreaHashMap<String, Object>> areas = new ArrayList<AreaHashMap<String, Object>>();
        int offset = 0;
        // "選択なし"の項目を追加
        if (list.length() != 1) {
            AreaHashMap<String, Object> noAreaInfo = new AreaHashMap<String, Object>();
            noAreaInfo.putNoAreaInfo(getApplicationContext());
            areas.add(noAreaInfo);
            offset = 1;
        }

        for (int i = 0; i < list.length(); i++) {
            // The position is set before recursing. If the city is found inside this child, its
            // ancestor's position is already in place and is not overwritten by later siblings.
            if (!mSelectedFound) {
                if (parent.getAreaType().equals("COUNTRY")) {
                    mPrefectureIndex = i + offset;
                } else if (parent.getAreaType().equals("PREFECTURE")) {
                    mCityIndex = i + offset;
                }
            }

            AreaHashMap<String, Object> area = createAreaMap(list.getJSONObject(i));
            areas.add(area);

            // Checked after the recursive call. A match inside the subtree has already set
            // mSelectedFound, so this only adds a direct match.
            if (!mSelectedFound && area.getId() == mCityId) {
                mSelectedFound = true;
            }
        }

        int id = parent.getId();
        String areaType = parent.getAreaType();
        HashMap<Integer, ArrayList<AreaHashMap<String, Object>>> listsById;
        // The existing map for this type is reused, so the lists of sibling parents accumulate
        // instead of replacing one another.
        if (mAreaInfo.containsKey(areaType)) {
            listsById = mAreaInfo.get(areaType);
        } else {
            listsById = new HashMap<Integer, ArrayList<AreaHashMap<String, Object>>>();
        }
        listsById.put(id, areas);
        mAreaInfo.put(areaType, listsById);
    }

    /**
     * Turns one JSON node into an entry with its type, id and name, plus latitude and longitude
     * for CITY nodes. For CITY nodes both coordinates are required, and a missing one throws
     * JSONException. Until the match is found, every COUNTRY and PREFECTURE node overwrites
     * mCountryId or mPrefectureId, so these end on the ancestors of the selected city.
     */
    private AreaHashMap<String, Object> createAreaMap(JSONObject item) throws JSONException {
        AreaHashMap<String, Object> area = new AreaHashMap<String, Object>();
        String type = item.getString("areaType");
        int id = item.getInt("id");
        String name = item.getString("name");
        area.putAreaType(type);
        area.putId(Integer.valueOf(id));
        area.putName(name);
        // 位置情報がある場合は格納
        if (type.equals("CITY")) {
            double latitude = item.getDouble("latitude");
            double longitude = item.getDouble("longitude");
            area.putLatitude(latitude);
            area.putLongitude(longitude);
        }

        if (!mSelectedFound) {
            if (type.equals("COUNTRY")) {
                mCountryId = id;
            } else if (type.equals("PREFECTURE")) {
                mPrefectureId = id;
            }
        }
        // subAreasが存在するとき
        if (item.has("subAreas")) {
            JSONArray ja;
            Object object = item.get("subAreas");
            if (object instanceof JSONObject) {
                // subAreasがJsonオブジェクトのとき
                ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                list.add((JSONObject) object);
                ja = new JSONArray(list);
            } else if (object instanceof JSONArray) {
                // subAreasがJson配列のとき
                ja = (JSONArray) object;
            } else {
                // どちらでもない場合は例外
                throw new JSONException("Not Support Area Json:" + object.toString());
            }

            createAreaList(ja, area);
        }

        return area;
    }

    @Override
    public void onReceiveResponse(HttpRequestAsyncTask task, String response) {
        // A fresh map is made on each response, because createAreaList only adds to it.
        mAreaInfo = new HashMap<String, HashMap<Integer, ArrayList<AreaHashMap<String, Object>>>>();
        try {
            // The response root is parsed as one area node, and its subtrees fill mAreaInfo.
            createAreaMap(new JSONObject(response));
            setSpinner();
            // The map may not be ready yet; then onMapReady moves it to the selected city.
            setMap();
        } catch (JSONException e) {
            // A malformed or missing field ends in the error dialog, which cancels the activity.
            // The finally block dismisses the loading panel either way.
            e.printStackTrace();
            loadError();
        } finally {
            dismissBlockingLoadingPanel();
        }
    }

    @Override
    public void onReceiveError(HttpRequestAsyncTask task, Exception e) {
        dismissBlockingLoadingPanel();
        loadError();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Drops the first two calls, so the initial selections that setSpinner gives both spinners
        // do not reach changeSpinner. Otherwise they could rebuild the city list and lose the
        // recorded mCityIndex.
        if (0 < mInitListenerCnt) {
            --mInitListenerCnt;
            return;
        }

        Spinner s = (Spinner) parent;

        // フォーカスのあたったプルダウンのIDを取得します
        int spinnerId = s.getId();
        // Every adapter here is built from AreaHashMap entries, which is why this cast holds.
        AreaHashMap<String, Object> area = (AreaHashMap<String, Object>) s.getSelectedItem();
        if (spinnerId == R.id.spinner_prefecture) {
            changeSpinner("PREFECTURE", area);
        } else if (spinnerId == R.id.spinner_city) {
            changeSpinner("CITY", area);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> view) {
    }

    @SuppressWarnings("unchecked")
    private void changeSpinner(String type, AreaHashMap<String, Object> area) {
        ArrayAdapter<AreaHashMap<String, Object>> adapter = null;
        Spinner s = (Spinner) findViewById(R.id.spinner_city);
        Integer id = area.getId();
        if (type.equals("PREFECTURE")) {
            // "選択なし"ではないとき
            if (id != null) {
                mPrefectureId = id;
                // アダプターの設定
                adapter = new ArrayAdapter<AreaHashMap<String, Object>>(getApplicationContext(),
                        android.R.layout.simple_spinner_item, mAreaInfo.get("PREFECTURE").get(mPrefectureId));
            } else {
                // アダプターの設定
                adapter = new ArrayAdapter<AreaHashMap<String, Object>>(getApplicationContext(),
                        android.R.layout.simple_spinner_item, mNoAreaInfo);
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);
        } else if (type.equals("CITY")) {
            // "選択なし"ではないとき
            if (id != null) {
                setMap();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_left) {
            setCancelAndFinish();
        } else if (id == R.id.button_right) {
            setResultAndFinish();
        }
    }

    @SuppressWarnings("unchecked")
    private void setResultAndFinish() {
        AreaHashMap<String, Object> area = getSelectItemCity();
        Integer id = area.getId();
        if (id == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.message_area_not_select_title).setIcon(R.drawable.kuma)
                    .setMessage(R.string.message_area_not_select_city).setCancelable(false)
                    .setPositiveButton(R.string.ok, null);
            DialogUtil.show(alertDialog);
            return;
        }
        mCityId = id;
        mAreaName = area.getName();
        Intent i = new Intent();
        i.putExtra(EXTRA_KEY_CITYID, mCityId);
        i.putExtra(EXTRA_KEY_AREANAME, mAreaName);
        setResult(RESULT_OK, i);
        finish();
    }

    private void setCancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back always cancels, returning RESULT_CANCELED and skipping the default handling.
        case KeyEvent.KEYCODE_BACK:
            setCancelAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the loading panel embedded in the layout, with a dialog on top. The dialog is kept in
     * the field so dismissBlockingLoadingPanel can close it.
     */
    private void showBlockingLoadingPanel(int message, boolean cancelable) {
        LoadingPanel lp = (LoadingPanel) findViewById(R.id.loadingPanel);
        this.dialog = new Dialog(this, R.style.Dialog);
        this.dialog.setCancelable(cancelable);
        lp.showLoadingPanel(message);

        DialogUtil.show(dialog);
    }

    private void dismissBlockingLoadingPanel() {
        // Posted through handler so it can be called from the HTTP callbacks. The isShowing check
        // makes a repeated call a no-op for the dialog.
        handler.post(new Runnable() {
            public void run() {
                LoadingPanel lp = (LoadingPanel) findViewById(R.id.loadingPanel);
                lp.dismissLoadingPanel();

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * This alert cannot be cancelled, and its only button cancels and closes the activity. It is
     * used for network failures, parse failures and geocoder I/O errors.
     */
    private void loadError() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.message_area_loading_error_title).setIcon(R.drawable.kuma)
                .setMessage(R.string.message_area_loading_error).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setCancelAndFinish();
                    }
                });
        DialogUtil.show(alertDialog);
    }

    private ValdefenApplication getValdefenApplication() {
        return (ValdefenApplication) super.getApplication();
    }

    @SuppressWarnings("unchecked")
    private AreaHashMap<String, Object> getSelectItemCity() {
        Spinner s = (Spinner) findViewById(R.id.spinner_city);
        AreaHashMap<String, Object> area = (AreaHashMap<String, Object>) s.getSelectedItem();

        return area;
    }

    // GeocoderからLocationを取得して地図を出力
    private void setMapFromGeocoder() {
        if (mGeocoder == null) {
            mGeocoder = new Geocoder(getApplicationContext(), Locale.JAPAN);
        }
        // Example: a name "A地域/B周辺" becomes "A/B", then "A B", and only "A" is geocoded. A name
        // containing spaces is also cut at its first space.
        String location = getSelectItemCity().getName();
        // 不要な文字列を削除
        location = location.replaceAll("地域", "").replaceAll("周辺", "");
        // 「/」(スラッシュ)で区切られた最初の地名だけを使う
        location = location.replaceAll("/", " ");
        String locationSplit[] = location.split(" ");
        location = locationSplit[0];

        try {
            // At most one result is requested. An empty list leaves the camera where it is.
            List<Address> list = mGeocoder.getFromLocationName(location, 1);
            for (Address address : list) {
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }

        } catch (IOException e) {
            // エラーならログを出力してエラーダイアログを表示
            e.printStackTrace();
            // An I/O failure shows the same error dialog, so confirming it closes the whole
            // activity.
            loadError();
        }
    }

    /**
     * Uses the coordinates stored for CITY nodes during parsing. Only the camera target changes;
     * the zoom set in onMapReady is kept.
     */
    private void setMapFromJson() {
        final AreaHashMap<String, Object> area = getSelectItemCity();
        final LatLng latlng = new LatLng(area.getLatitude(), area.getLongitude());
        mMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
    }

    private void setMap() {
        // setMap is a no-op until onMapReady has stored the map; that callback calls setMap itself
        // once the spinners are filled.
        if (mMap == null) {
            return;
        }
        if (mMapType == MAP_TYPE_GEOCODER) {
            setMapFromGeocoder();
        } else if (mMapType == MAP_TYPE_JSON) {
            setMapFromJson();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is stored and the shared settings are applied before any camera move.
        mMap = map;

        MapUtil.setupDefaultMapConfig(mMap);
        mMap.setOnMyLocationClickListener(this);

        MapUtil.setupDefaultMapUiConfig(mMap.getUiSettings());

        // Only the zoom is set here; the position comes from setMap once a city is selected, or now
        // when the area list arrived first.
        mMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_MAP_ZOOM_LEVEL));
        if (getSelectItemCity() != null) {
            setMap();
        }
    }

    @Override
    public void onMyLocationClick(@NonNull Location location) {

    }
}
