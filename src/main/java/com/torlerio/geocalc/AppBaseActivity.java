/*
 * Base activity that reads the app's display settings from shared static preferences and keeps one
 * fused location subscription alive while the screen is in the foreground. onCreate builds the
 * provider client, the callback and a high-accuracy request. onResume subscribes if fine-location
 * permission is held, and onPause unsubscribes, with requestingUpdates tracking whether a
 * subscription is active. The callback writes the newest fix into location and stamps
 * lastUpdatedTime, which subclasses read.
 */
package com.torlerio.geocalc;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.text.DateFormat;
import java.util.Date;

public abstract class AppBaseActivity extends AppCompatActivity {
    /**
     * Static, so every subclass instance reads the same preference objects; they start null and
     * must be assigned before any getter below runs.
     */
    protected static SharedPreferences preferences = null, secondaryPreferences = null, tertiaryPreferences = null;

    /**
     * Boxed Boolean that stopLocationUpdates unboxes; it stays TRUE only between a granted start
     * and the next stop.
     */
    protected Boolean requestingUpdates = Boolean.FALSE;
    protected FusedLocationProviderClient locationClient;
    protected LocationRequest locationRequest;
    protected LocationCallback locationCallback;
    protected Location location;
    protected String lastUpdatedTime;


    /**
     * List preferences store their values as strings, so the number is parsed here; a stored "2"
     * yields 2, and a value that is not a whole number makes Integer.valueOf throw
     * NumberFormatException.
     */
    protected static int getCoordFormat() {
        // convert preference string value to integer and return it
        String coordFormatValue = preferences.getString("pref_coord_format", "0");
        return (coordFormatValue != null) ? Integer.valueOf(coordFormatValue) : 0;
    }


    protected static int getDistanceUnits() {
        // convert preference string value to integer and return it
        String distUnits = preferences.getString("pref_dist_units", "0");
        return (distUnits != null) ? Integer.valueOf(distUnits) : 0;
    }


    protected static int getMapType() {
        // convert preference string value to integer and return it
        String mapType = preferences.getString("pref_map_type", "3");
        // Unlike the other two numeric getters, the fallback here is 3, both when the key is
        // absent and when it reads null.
        return (mapType != null) ? Integer.valueOf(mapType) : 3;
    }


    protected static boolean shouldStoreData() {
        // return true if user wants to store history
        return preferences.getBoolean("pref_store_data", false);
    }


    protected static boolean isVerticalLabels() {
        // return true if user wants labels to be rendered vertically
        return preferences.getBoolean("pref_vertical_labels", false);
    }


    /**
     * Clearing the flag makes stopLocationUpdates return early until startLocationUpdates sets it
     * again.
     */
    private void onUpdatesStopped(Task task) {
        requestingUpdates = Boolean.FALSE;
    }


    private void createLocationCallback() {
        log("createLocationCallback()");

        // Runs on the looper passed at subscription time; getLastLocation gives the newest fix of
        // the batch and overwrites the previous one.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                location = locationResult.getLastLocation();
                // A time-only string in the device's default locale, taken when the result arrives
                // rather than from the fix's own timestamp.
                lastUpdatedTime = DateFormat.getTimeInstance().format(new Date());
            }
        };
    }


    private void startLocationUpdates() {
        log("startLocationUpdates()");

        // Checked on every resume because the user can revoke the permission while the activity is
        // paused; without the permission the subscription call is not attempted and the flag stays
        // FALSE.
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            log("permission denied");
            requestingUpdates = Boolean.FALSE;
        } else {
            requestingUpdates = Boolean.TRUE;
            log("permission granted");
            // Lifecycle callbacks run on the main thread, so Looper.myLooper() is the main looper
            // and onLocationResult writes the fields on that thread too.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }


    private void stopLocationUpdates() {
        // Guards the pause that follows a denied start, so removeLocationUpdates is not called for
        // a callback that was never registered.
        if (!requestingUpdates) {
            log("stopLocationUpdates: updates never requested, no-op.");
            return;
        }
        // The flag is cleared at once: a late completion would clear it after onResume set it again.
        onUpdatesStopped(locationClient.removeLocationUpdates(locationCallback));
    }


    private void log(String message) {
        Log.i("BaseActivity", message);
    }


    protected void requestLocationPermission() {
        // Asks only when the permission is missing; the answer comes back through the activity's
        // permission result callback under request code 123.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(AppBaseActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
    }


    protected void createLocationRequest() {
        // Asks for a fix every 2 seconds, but accepts them as often as every 1 second when faster
        // fixes are available.
        locationRequest = new LocationRequest();

        // set active update interval, in milliseconds (long)
        locationRequest.setInterval(2000);

        // set the fastest update interval, in milliseconds (long)
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    protected int dpToPx(int dp) {
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        // The cast truncates toward zero, e.g. 10 dp at density 2.75 gives 27.5 and returns 27.
        return (int) (dp * density);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastUpdatedTime = "";
        // The client, callback and request are all created here, before onResume uses them in
        // startLocationUpdates.
        locationClient = LocationServices.getFusedLocationProviderClient(this); // get a fused location provider client

        createLocationCallback();
        createLocationRequest();

        // A non-null bundle means the activity is being recreated, for example after rotation.
        log((savedInstanceState != null) ? "screen rotate" : "first start");
    }


    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }


    @Override
    public void onResume() {
        super.onResume();
        startLocationUpdates();
    }


    @Override
    public void onSaveInstanceState(Bundle pendingState) {
        // Stores the flag, the last fix and its time string under fixed keys for a recreated
        // instance.
        pendingState.putBoolean("requesting-location-updates", requestingUpdates);
        pendingState.putParcelable("location", this.location);
        pendingState.putString("last-updated-time-string", this.lastUpdatedTime);
        super.onSaveInstanceState(pendingState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        log("onStart");
    }


    @Override
    protected void onStop() {
        super.onStop();
        log("onStop");
    }

}
