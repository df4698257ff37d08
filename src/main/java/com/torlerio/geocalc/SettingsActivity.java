/*
 * Shows the settings as one preference screen built in code, with units, map and points sections;
 * the map section comes from a locked or a full resource depending on a stored input code. A
 * shared static change listener keeps list summaries in sync and, while locked, rejects map types
 * above 3 by reverting to the last accepted type in mapType and showing a dialog that can finish
 * with a showRemoveAds result. Static code reaches the current activity through activityRef, set
 * in onCreate. The points entries share all saved points as text or delete them after
 * confirmation.
 */
package com.torlerio.geocalc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SettingsActivity extends DelegatingPreferenceActivity  {
    /**
     * Weak so that this static field does not keep a finished activity alive; the static listener
     * and getAllPointsText read a Context, show dialogs and finish through it, so it must be set
     * before they run.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Last map type that was allowed, seeded in onPostCreate and updated when a value of 3 or less
     * is chosen; the locked branch reverts to it.
     */
    private static String mapType;
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = (preference, value) -> {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue gives -1 for a value not among the entries, and the summary is then
            // cleared to null.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            if (preference.getKey().equals("pref_map_type")) {
                logDebug("KEY_PREF_MAP_TYPE value: " + stringValue);
                try {
                    // A non-numeric value goes to the catch below, which only logs, so mapType
                    // keeps its old value.
                    int i = Integer.valueOf(stringValue);
                    if (i > 3) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                        // A missing code reads as "00", so no stored code and a stored "00" both
                        // count as locked.
                        String inputCode = sharedPreferences.getString("inputCode", "00");
                        // Map types above 3 are locked without an input code: revert to the previous type
                        if (inputCode.equals("00")) {
                            // Example: mapType "1" and a choice of "5" while locked puts the entry
                            // for "1" back and shows its label as the summary.
                            index = listPreference.findIndexOfValue(mapType);
                            if (index >= 0) {
                                listPreference.setValueIndex(index);
                                listPreference.setSummary(listPreference.getEntries()[index]);
                            }

                            // Not cancelable, so one of the two buttons must be pressed to close
                            // it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get(), R.style.MyAlertDialogStyle);
                            builder.setMessage(R.string.remove_ads_to_unlock);
                            builder.setCancelable(false);
                            // OK reverts again, then returns RESULT_OK with showRemoveAds set to
                            // true to the caller and finishes the activity.
                            builder.setPositiveButton(R.string.dialog_ok, (dialog, whichButton) -> {
                                final int previousIndex = listPreference.findIndexOfValue(mapType);
                                if (previousIndex >= 0) {
                                    listPreference.setValueIndex(previousIndex);
                                    listPreference.setSummary(listPreference.getEntries()[previousIndex]);
                                }
                                dialog.cancel();

                                Intent data = new Intent();

                                data.putExtra("showRemoveAds", true);

                                Activity act = activityRef.get();
                                act.setResult(RESULT_OK, data);
                                act.finish();


                            });
                            // Close only reverts the selection and leaves the settings screen
                            // open.
                            builder.setNegativeButton(R.string.dialog_close, (dialog, whichButton) -> {
                                        final int previousIndex = listPreference.findIndexOfValue(mapType);
                                        if (previousIndex >= 0) {
                                            listPreference.setValueIndex(previousIndex);
                                            listPreference.setSummary(listPreference.getEntries()[previousIndex]);
                                        }
                                    }

                            );
                            builder.show();
                        }
                    } else {
                        // Any value of 3 or less, negatives included, becomes the new value to
                        // revert to.
                        mapType = stringValue;
                    }
                } catch (NumberFormatException ne) {
                    logDebug("Error onverting string pref to int: " + ne);
                }
            }

        }
        // Returns true in every branch, including the locked and unparsable ones.
        return true;
    };

    /**
     * Instance field, so the send and delete entries reach the instance method
     * handlePreferenceClick through it.
     */
    private Preference.OnPreferenceClickListener preferenceClickListener = preference -> handlePreferenceClick(preference);

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #preferenceChangeListener
     */
    private static void bindPreferenceSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        preferenceChangeListener.onPreferenceChange(preference,
            PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }

    /**
     * Builds the share text from the points file: each entry's key is read as epoch milliseconds
     * and its value as '|'-separated fields. The TreeMap orders keys as strings, which is
     * chronological while the keys have the same number of digits, e.g. "1700000000000" before
     * "1700000001000".
     */
    private static String getAllPointsText () {
        Activity act = activityRef.get();
        SharedPreferences preferences =  act.getSharedPreferences("com.torlerio.geocalc.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        TreeMap<String, Object> map = new TreeMap<>();
        map.putAll(preferences.getAll());
        StringBuilder sb = new StringBuilder();

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activityRef.get());
        // Latitude and longitude are joined by a space when the coordinate format setting is above
        // 0, otherwise by ", ".
        String separator = AppBaseActivity.getCoordFormat() > 0 ? " " : ", ";
        for (Map.Entry entry : map.entrySet()) {
            // A key that is not a number throws NumberFormatException here, which is not caught.
            Date date = new Date(Long.valueOf(entry.getKey().toString()));
            // Two-digit seconds, appended to the formatted time below, e.g. 15:07 becomes
            // 15:07:42.
            String str = android.text.format.DateFormat.format("ss", date).toString();
            String strTime = timeFormat.format(date);
            if (android.text.format.DateFormat.is24HourFormat(activityRef.get())) {
                strTime += ":" + str;
            } else {
                // In 12-hour mode the seconds go on the part with the digits, so "3:07 PM" becomes
                // "3:07:42 PM" and a marker written first stays first. A time that does not split
                // into exactly two parts keeps no seconds.
                String[] partsStrTime = strTime.split("\\s");
                if (partsStrTime.length == 2) {
                    // The part holding a digit gets the seconds; if the first part has none, the
                    // second one does.
                    int timePart = partsStrTime[0].matches(".*\\d.*") ? 0 : 1;
                    partsStrTime[timePart] += ":" + str;
                    strTime = partsStrTime[0] + " " + partsStrTime[1];
                }
            }
            String dateTimeString = dateFormat.format(date) + " " + strTime;

            // The pipe is escaped because split takes a regex; a value must have at least seven
            // fields or the indexing below throws.
            String[] parts = entry.getValue().toString().split("\\|");
            String latString = MainActivity.formatCoordinateString(parts[0], true);
            String lonString = MainActivity.formatCoordinateString(parts[1], false);
            String latEndString = MainActivity.formatCoordinateString(parts[2], true);
            String lonEndString = MainActivity.formatCoordinateString(parts[3], false);
            String degreesString = MainActivity.formatDegreesString(parts[4]);
            String distanceString = MainActivity.formatDistanceString(parts[5]);

            // Per point: the seventh field in brackets, then date and time, start point, end
            // point, heading and distance, each on its own line, with a blank line between points.
            sb.append("[").append(parts[6]).append("]")
                    .append("\n").append( dateTimeString)
                    .append("\n").append( activityRef.get().getString(R.string.start_point)).append(": ").append(latString).append(separator).append(lonString)
                    .append("\n").append(activityRef.get().getString(R.string.end_point)).append(": ").append(latEndString).append(separator).append(lonEndString)
                    .append("\n").append(activityRef.get().getString(R.string.heading)).append(": ").append(degreesString )
                    .append("\n").append(activityRef.get().getString(R.string.distance)).append(": ").append(distanceString )
                    .append("\n\n");
        }
        return sb.toString();

    }


    /**
     * Returns true, so headers are never loaded, multi-pane is off and buildPreferenceScreen
     * always builds the single screen.
     */
    private static boolean isLegacyPreferences(Context context) {
        // Legacy preferences are always used
        return true;
    }

    private static boolean isLargeScreen(Context context) {
        // Masks out the size bits of screenLayout and compares them with the extra-large size
        // class.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /** This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here. */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these four fragment classes may be loaded; a new settings fragment must be added
        // here or it is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || UnitsPreferenceFragment.class.getName().equals(fragmentName)
                || MapPreferenceFragment.class.getName().equals(fragmentName)
                || PointsPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        if (!isLegacyPreferences(this)) loadHeadersFromResource(R.xml.pref_headers, target);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableHomeButton();
        // Set after super.onCreate, so the static listener and the points text always use the
        // newest instance.
        activityRef = new WeakReference<>(this);
    }

    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this) && !isLegacyPreferences(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        // super runs first. For home, NavUtils.navigateUpFromSameTask(this) is called only when super did not handle it, and
        // home is always consumed.
        boolean result = super.onMenuItemSelected(featureId, item);
        if (id == android.R.id.home) {
            if (!result) {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return result;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() != android.R.id.home ) {
            // Home returns RESULT_OK with an empty Intent, so the caller gets no showRemoveAds
            // flag, and finishes.
            return super.onOptionsItemSelected(item);
        }
        setResult(RESULT_OK, new Intent());
        finish();
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen must be built before findPreference can return the map type entry; binding
        // there already runs the listener once.
        buildPreferenceScreen();
        ListPreference mapTypePreference = (ListPreference) findPreference("pref_map_type");
        logDebug("pref_map_type: " + mapTypePreference.getValue());
        // Records the stored map type as the value to revert to if a locked type is chosen later.
        mapType = mapTypePreference.getValue();
    }
    /**
     * Returns false for every key, so the click is not reported as handled.
     */
    private boolean handlePreferenceClick(Preference preference) {
        Context ctx = getBaseContext();
        String KEY_FILE_NAME = "com.torlerio.geocalc.PREFERENCE_FILE_KEY";
        String LASTID_KEY = "com.torlerio.geocalc.LASTID_KEY";
        if (preference.getKey().equals("pref_send_all_points")) {
            String subject = getString(R.string.app_name)  + " " +  getString(R.string.points).toLowerCase();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TITLE, subject);
            // The whole points file is formatted at click time, so the shared text reflects points
            // saved up to now.
            share.putExtra(Intent.EXTRA_TEXT, getAllPointsText());
            try {
                // With no app able to take the share, the exception is ignored and nothing is
                // shown.
                startActivity(Intent.createChooser(share, getResources().getString(R.string.send_with) + " ..."));
                //Share sheet visible
            } catch (ActivityNotFoundException ignored) {

            }

        } else if (preference.getKey().equals("pref_delete_all_points")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            String message = getString(R.string.pref_title_delete_points) + "?";
            builder.setMessage(message);
            builder.setPositiveButton(R.string.dialog_ok,
                (dialog, id) -> {
                    logDebug("yes");
                    SharedPreferences pointsPreferences = getBaseContext().getSharedPreferences(KEY_FILE_NAME, Context.MODE_PRIVATE);
                    // Clears every saved point at once; apply writes in the background.
                    pointsPreferences.edit().clear().apply();

                    SharedPreferences lidPref= ctx.getSharedPreferences(LASTID_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = lidPref.edit();
                    // The "lid" value in its own file is reset to 0 along with the points.
                    editor.putInt("lid", 0);
                    editor.apply();

                });
            builder.setNegativeButton(R.string.dialog_cancel,
                (dialog, whichButton) -> logDebug("cancel") );
            builder.show();
        }

        return false;
    }

    private static void logDebug(String stringToLog) {
        // Logs at info level under the "SettingsActivity" tag, with no debug switch.
        Log.i("SettingsActivity", stringToLog);
    }

    /**
     * Enables back navigation.
     */
    private void enableHomeButton() {
        ActionBar actionBar = getSupportActionBar();
        // The support action bar can be null, e.g. for a theme without one, and then the up button
        // is skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void buildPreferenceScreen() {
        if (!isLegacyPreferences(this)) return;

        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_units);
        // The screen must be set before addPreferencesFromResource, which appends its entries to
        // the current screen after the units header.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.addPreference(fakeHeader);
        setPreferenceScreen(screen);
        addPreferencesFromResource(R.xml.pref_units);

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_map);
        getPreferenceScreen().addPreference(fakeHeader);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String inputCode = sharedPreferences.getString("inputCode", "00");
        // Any stored code other than "00" unlocks the full map resource; both map resources must
        // define pref_map_type for the cast and binding to work.
        if (!inputCode.equals("00")) {
            addPreferencesFromResource(R.xml.pref_map);
        } else {
            addPreferencesFromResource(R.xml.pref_map_locked);
        }
        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_points);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_points);


        // Each of these keys must exist in the inflated resources, or findPreference returns null
        // and the call fails.
        bindPreferenceSummary(findPreference("pref_dist_units"));
        bindPreferenceSummary(findPreference("pref_coord_format"));
        bindPreferenceSummary(findPreference("pref_map_type"));

        // Both entries share one click listener that dispatches on the key.
        findPreference("pref_send_all_points").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("pref_delete_all_points").setOnPreferenceClickListener(preferenceClickListener);
    }

    /**
     * This fragment shows unit preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class UnitsPreferenceFragment extends PreferenceFragment {
        /** {@inheritDoc} */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_units);
            setHasOptionsMenu(true);

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if ( item.getItemId() == android.R.id.home ) {
                // Home starts SettingsActivity again instead of popping back to an earlier screen.
                startActivity(new Intent(getActivity(), SettingsActivity.class));

                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }
    /**
     * This fragment shows map preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MapPreferenceFragment extends PreferenceFragment {
        /** {@inheritDoc} */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_map);
            setHasOptionsMenu(true);

            // Bind the summary of the map type preference to its value.
            bindPreferenceSummary(findPreference("pref_map_type"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if ( item.getItemId() == android.R.id.home ) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));

                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * This fragment shows points preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PointsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_points);
            setHasOptionsMenu(true);

        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if ( item.getItemId() == android.R.id.home ) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));

                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
