/*
 * Robolectric tests of AreaSelectActivity against a local test server. setUp stores the server's
 * settings in Config, opens the screen on a preset city, keeps its map and waits for the city
 * spinner to get an adapter. One test changes the spinners, checks that the map camera follows and
 * presses the right button to check the returned city id and name. The other checks that with no
 * choice the screen stays open with an alert.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import jp.valdefen.config.Config;
import jp.valdefen.util.HTTP;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AreaSelectActivityTest {
    @Rule
    public final Host.Server server = new Host.Server();
    private AreaSelectActivity area;
    /**
     * A one-element array, so the map-ready lambda can hand the map back to the tests.
     */
    private final GoogleMap[] map = new GoogleMap[1];

    @Before
    public void setUp() throws Exception {
        // Settings are fetched from the test server and stored before the activity is built.
        new Config(RuntimeEnvironment.getApplication()).setSettings(new JSONObject(HTTP.get(server.settingsUrl(), null)));
        Intent intent = new Intent().putExtra("cityId", 131041).putExtra("areaName", "新宿区").putExtra("postFrom", "photo");
        area = Robolectric.buildActivity(AreaSelectActivity.class, intent).setup().get();
        ((SupportMapFragment) area.getSupportFragmentManager().findFragmentById(R.id.map_location_confirm)).getMapAsync(m -> map[0] = m);
        Host.await(() -> city().getAdapter() != null);
    }

    private Spinner city() {
        return area.findViewById(R.id.spinner_city);
    }

    private void select(int spinner, int position) {
        ((Spinner) area.findViewById(spinner)).setSelection(position);
        Host.await(() -> true);
    }

    @Test
    public void choosingACityReturnsItsIdAndName() {
        assertEquals("新宿区", city().getSelectedItem().toString());
        // The camera starts on the preset city from the intent.
        assertEquals(35.6938, map[0].getCameraPosition().target.latitude, 1e-9);
        // Prefecture position 2, then city position 1, picks the city whose id 271276 and name are
        // checked below.
        select(R.id.spinner_prefecture, 2);
        select(R.id.spinner_city, 1);
        assertEquals(34.7055, map[0].getCameraPosition().target.latitude, 1e-9);
        area.findViewById(R.id.button_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(area).getResultCode());
        assertEquals(271276, shadowOf(area).getResultIntent().getIntExtra("cityId", 0));
        assertEquals("大阪市北区", shadowOf(area).getResultIntent().getStringExtra("areaName"));
    }

    @Test
    public void noSelectionKeepsTheScreenWithItsAlert() {
        // City position 0 counts as no choice, so the right button leaves the activity open and
        // shows the "area not selected" alert.
        select(R.id.spinner_city, 0);
        area.findViewById(R.id.button_right).performClick();
        assertFalse(area.isFinishing());
        assertEquals(area.getString(R.string.message_area_not_select_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
