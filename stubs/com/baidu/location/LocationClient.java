/*
 * Stand-in for the Baidu location SDK's client (no Baidu artifact is served here). While started it
 * takes fixes from Android's LocationManager, looks up their address with android.location.Geocoder
 * and hands them to the registered listeners as BDLocation. A scan span under 1000 ms means one fix.
 * Started without location permission, it hands on one failed fix (TypeCriteriaException).
 */
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient implements LocationListener {
    private static final String TAG = "LocationClient";
    private static boolean agreePrivacy = false;
    private final Context context;
    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started = false;

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    public LocationClient(Context context) {
        if (!agreePrivacy) {
            throw new IllegalStateException("setAgreePrivacy(true) must come before the client");
        }
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(context);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(new BDLocation(BDLocation.TypeCriteriaException));
                }
            });
            return;
        }
        try {
            for (String provider : providers()) {
                locationManager.requestLocationUpdates(provider, Math.max(option.scanSpan, 1000), 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.e(TAG, "no location permission", e);
        }
        requestLocation();
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(this);
    }

    // Hands on the last known fix, if any, while started.
    public void requestLocation() {
        if (!started) {
            return;
        }
        try {
            for (String provider : providers()) {
                final Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLocationChanged(last);
                        }
                    });
                    return;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "no location permission", e);
        }
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        if (option.openGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    @Override
    public void onLocationChanged(Location fix) {
        if (!started) {
            return;
        }
        if (option.scanSpan < 1000) {
            stop();
        }
        deliver(new BDLocation(fix, new Address(option.isNeedAddress ? geocode(fix) : null)));
    }

    private void deliver(BDLocation location) {
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private android.location.Address geocode(Location fix) {
        try {
            List<android.location.Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (IOException e) {
            Log.e(TAG, "geocoder failed", e);
            return null;
        }
    }
}
