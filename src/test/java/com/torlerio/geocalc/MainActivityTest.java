package com.torlerio.geocalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void menuOpensSettingsAndTheMapTypeIsAppliedAgainOnReturn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> calls = new ArrayList<>();
        main.onMapReady(new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    calls.addAll(Arrays.asList(method.getName(), args[0]));
                    return null;
                })));
        assertEquals(Arrays.asList("setMapType", 3), calls);

        AppBaseActivity.preferences.edit().putString("pref_map_type", "5").commit();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("setMapType", 3, "setMapType", GoogleMap.MAP_TYPE_NONE, "addTileOverlay"),
                calls.subList(0, 5));
        assertTrue(((TileOverlayOptions) calls.get(5)).getTileProvider() instanceof MapTileProvider);
    }

    @Test
    public void locationUpdatesFollowThePermissionAndTheLifecycle() throws InterruptedException {
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(denied.requestingUpdates);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        FusedLocationProviderClient client = main.locationClient;
        List<Object[]> requests = new ArrayList<>();
        main.locationClient = (FusedLocationProviderClient) Proxy.newProxyInstance(client.getClass().getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestLocationUpdates")) requests.add(args);
                    return method.invoke(client, args);
                });
        controller.start().postCreate(null).resume();
        assertTrue(main.requestingUpdates);
        assertEquals(1, requests.size());
        assertSame(main.locationRequest, requests.get(0)[0]);
        assertSame(main.locationCallback, requests.get(0)[1]);
        assertEquals(2000, main.locationRequest.getIntervalMillis());
        assertEquals(1000, main.locationRequest.getMinUpdateIntervalMillis());
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, main.locationRequest.getPriority());

        Location first = new Location("gps");
        Location last = new Location("gps");
        last.setLatitude(48.858222);
        main.locationCallback.onLocationResult(LocationResult.create(Arrays.asList(first, last)));
        assertSame(last, main.location);
        assertFalse(main.lastUpdatedTime.isEmpty());

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertTrue(state.getBoolean("requesting-location-updates"));
        assertEquals(48.858222, state.<Location>getParcelable("location").getLatitude(), 0);
        assertEquals(main.lastUpdatedTime, state.getString("last-updated-time-string"));

        // A quick pause and resume: the removal finishing late must not clear the restarted flag.
        controller.pause().resume();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(main.requestingUpdates);
        assertEquals(2, requests.size());
        controller.pause();
        assertFalse(main.requestingUpdates);
    }

    @Test
    public void formatsFollowTheChosenFormatAndUnits() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("-33.856800", MainActivity.formatCoordinateString("-33.8568", true));
        assertEquals("1.500 km", MainActivity.formatDistanceString("1500"));
        assertEquals("90.0°", MainActivity.formatDegreesString("90"));

        AppBaseActivity.preferences.edit().putString("pref_coord_format", "1").putString("pref_dist_units", "1").commit();
        assertEquals("10°00'00.0\"S", MainActivity.formatCoordinateString("-9.999999", true));
        assertEquals("0°30'00.0\"W", MainActivity.formatCoordinateString("-0.5", false));
        assertEquals("1.000 mi", MainActivity.formatDistanceString("1609.344"));
    }
}
