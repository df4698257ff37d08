package com.torlerio.geocalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
    private final SharedPreferences points =
            app.getSharedPreferences("com.torlerio.geocalc.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

    /** Starts MainActivity and opens Settings from its menu, as a user does. */
    private SettingsActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private void click(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) list.performItemClick(null, i, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a value in a list preference's dialog. */
    private ListPreference choose(SettingsActivity settings, String key, String value) {
        ListPreference preference = (ListPreference) settings.findPreference(key);
        click(settings, key);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, preference.findIndexOfValue(value), 0);
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void summariesShowTheChosenLabels() {
        defaults.edit().putString("pref_coord_format", "1").commit();
        SettingsActivity settings = openSettings();
        assertEquals("Metric", settings.findPreference("pref_dist_units").getSummary());
        assertEquals("Degrees, minutes, seconds", settings.findPreference("pref_coord_format").getSummary());
        assertEquals("Terrain", settings.findPreference("pref_map_type").getSummary());

        assertEquals("Imperial", choose(settings, "pref_dist_units", "1").getSummary());
        assertEquals("1", defaults.getString("pref_dist_units", null));
    }

    @Test
    public void lockedMapTypesAreRevertedAndOfferRemovingAds() {
        SettingsActivity settings = openSettings();
        ListPreference mapType = choose(settings, "pref_map_type", "2");
        assertEquals("Satellite", mapType.getSummary());

        choose(settings, "pref_map_type", "5");
        assertEquals(app.getString(R.string.remove_ads_to_unlock), message(latestDialog()));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2", mapType.getValue());
        assertEquals("Satellite", mapType.getSummary());
        assertFalse(settings.isFinishing());

        choose(settings, "pref_map_type", "8");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", mapType.getValue());
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("showRemoveAds", false));
    }

    @Test
    public void aStoredInputCodeUnlocksMapTypes() {
        defaults.edit().putString("inputCode", "1234").commit();
        SettingsActivity settings = openSettings();
        ListPreference mapType = choose(settings, "pref_map_type", "5");
        assertEquals("5", mapType.getValue());
        assertEquals("OpenTopoMap", mapType.getSummary());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void sendAllPointsSharesThemInKeyOrder() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        defaults.edit().putString("pref_coord_format", "1").putString("pref_dist_units", "1").commit();
        points.edit()
                .putString("1700000042000", "-33.8568|151.2153|51.5007|-0.1246|300|16993000|Sydney")
                .putString("1600000007000", "48.858222|2.2945|40.689247|-74.044502|127.5|5837200|Paris")
                .commit();
        SettingsActivity settings = openSettings();
        click(settings, "pref_send_all_points");

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Geo Calculator points", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("[Paris]\nSep 13, 2020 12:26:47 PM\n"
                        + "Start point: 48°51'29.6\"N 2°17'40.2\"E\n"
                        + "End point: 40°41'21.3\"N 74°02'40.2\"W\n"
                        + "Heading: 127.5°\nDistance: 3627.068 mi\n\n"
                        + "[Sydney]\nNov 14, 2023 10:14:02 PM\n"
                        + "Start point: 33°51'24.5\"S 151°12'55.1\"E\n"
                        + "End point: 51°30'02.5\"N 0°07'28.6\"W\n"
                        + "Heading: 300.0°\nDistance: 10558.961 mi\n\n",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // A 12-hour locale that puts the marker first keeps it first, with the seconds on the time.
        RuntimeEnvironment.setQualifiers("ko-rKR");
        settings = openSettings();
        click(settings, "pref_send_all_points");
        share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("[Paris]\n2020. 9. 13. 오후 12:26:47\n"));
    }

    @Test
    public void deleteAllPointsEmptiesTheFileOnlyOnOk() {
        points.edit().putString("1700000042000", "0|0|0|0|0|0|A").commit();
        SettingsActivity settings = openSettings();
        click(settings, "pref_delete_all_points");
        assertEquals(app.getString(R.string.pref_title_delete_points) + "?", message(latestDialog()));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, points.getAll().size());

        click(settings, "pref_delete_all_points");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(points.getAll().isEmpty());
        assertEquals(0, app.getSharedPreferences("com.torlerio.geocalc.LASTID_KEY", Context.MODE_PRIVATE)
                .getInt("lid", -1));
    }

    @Test
    public void homeFinishesWithoutTheRemoveAdsExtra() {
        SettingsActivity settings = openSettings();
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertFalse(shadowOf(settings).getResultIntent().hasExtra("showRemoveAds"));
    }
}
