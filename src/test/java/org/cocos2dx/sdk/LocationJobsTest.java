/*
 * Drives the location code of AmapSDK, BaiduSDK and LocationUtils inside a started AppActivity and
 * checks what reaches Lua through lua(). Before each test the SDKs' init flags and singletons are
 * reset, the activity is started, the shadow LocationManager is switched on, and startup output is
 * drained. AMap fixes are injected by calling the SDK's own listener with a built AMapLocation.
 * Baidu fixes go through the shadow LocationManager and a shadow Geocoder primed with an address.
 * Each delivered fix is expected to reach Lua as exactly two calls: the JSON for its handler, then
 * the release of that handler.
 */
package org.cocos2dx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.baidu.location.LocationClient;

import org.cocos2dx.cpp.GameTestBase;
import org.cocos2dx.cpp.LocationUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest extends GameTestBase {
    private ShadowLocationManager locations;

    @Before
    public void freshProcess() throws Exception {
        // Clearing the init flags and singletons before start() lets this test's startup run SDK
        // setup again instead of reusing state left by an earlier test in the same JVM.
        setStatic(AmapSDK.class, "_isInit", false);
        AmapSDK.amapSdkInstance = null;
        AmapSDK.appActivityInstance = null;
        setStatic(BaiduSDK.class, "_isInit", false);
        setStatic(LocationUtils.class, "st_instance", null);
        start();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // AmapSDK.StartLocation creates nothing while location is off, as
        // amapStartsNothingWhenSwitchedOffOrIgnored shows, so location is switched on here.
        locations.setLocationEnabled(true);
        // Drops what startup sent to Lua, so the next lua() call returns only this test's calls.
        lua();
    }

    /** The real AMap client, counting what AmapSDK asks of it. */
    private static class CountingClient extends AMapLocationClient {
        /**
         * Each overridden call is recorded before it is passed on to the real client, so a test
         * can assert the exact order of calls AmapSDK makes.
         */
        final List<String> calls = new ArrayList<>();

        CountingClient(Context context) throws Exception {
            super(context);
        }

        @Override
        public void startLocation() {
            calls.add("start");
            super.startLocation();
        }

        @Override
        public void stopLocation() {
            calls.add("stop");
            super.stopLocation();
        }

        @Override
        public void setLocationOption(AMapLocationClientOption option) {
            // Recorded as purpose then mode, such as "Transport Hight_Accuracy", matching the
            // lists expected in amapDistanceAndOptions.
            calls.add(option.getLocationPurpose() + " " + option.getLocationMode());
            super.setLocationOption(option);
        }
    }

    /**
     * Builds a platform fix at the given coordinates, used both for the shadow LocationManager's
     * updates and as the last known location.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The position and address are fixed, so only the error code varies: 0 is expected to arrive
     * as ok true and 12 as ok false.
     */
    private static AMapLocation amapFix(int errorCode) {
        AMapLocation location = new AMapLocation("gps");
        location.setErrorCode(errorCode);
        location.setLatitude(30.5);
        location.setLongitude(114.3);
        location.setProvince("湖北省");
        location.setCity("武汉市");
        location.setDistrict("洪山区");
        location.setStreet("珞喻路");
        return location;
    }

    /**
     * Needs exactly two calls, "function <handler>: <json>" and then "release <handler>", and
     * parses the JSON after the prefix. For handler 21, calls[0] must start with "function 21: ".
     */
    private static JSONObject onlyFixFor(int handler, List<String> calls) throws Exception {
        assertEquals(2, calls.size());
        assertEquals("release " + handler, calls.get(1));
        String prefix = "function " + handler + ": ";
        assertTrue(calls.get(0), calls.get(0).startsWith(prefix));
        return new JSONObject(calls.get(0).substring(prefix.length()));
    }

    /**
     * Calls a static AmapSDK method that takes one int by reflection, with access checks turned
     * off.
     */
    private static void callPrivate(String name, int type) throws Exception {
        Method method = AmapSDK.class.getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        method.invoke(null, type);
    }

    @Test
    public void amapFixReachesLuaAsJson() throws Exception {
        AmapSDK.StartLocation(21);
        assertNotNull(AmapSDK.amapSdkInstance.mLocationClient);

        // Feeds the fix straight to the listener StartLocation installed, so no real location
        // service is needed.
        AmapSDK.amapSdkInstance.mLocationListener.onLocationChanged(amapFix(0));
        JSONObject json = onlyFixFor(21, lua());
        assertTrue(json.getBoolean("ok"));
        // "dwLatiude" is the key the JSON carries, and it is used as it stands.
        assertEquals(30.5, json.getDouble("dwLatiude"), 1e-9);
        assertEquals(114.3, json.getDouble("dwLongitude"), 1e-9);
        assertEquals("湖北省", json.getString("province"));
        assertEquals("武汉市", json.getString("city"));
        assertEquals("洪山区", json.getString("district"));
        assertEquals("珞喻路", json.getString("street"));
    }

    @Test
    public void amapStartsNothingWhenSwitchedOffOrIgnored() {
        locations.setLocationEnabled(false);
        AmapSDK.StartLocation(22);
        assertNull(AmapSDK.amapSdkInstance);

        locations.setLocationEnabled(true);
        // With location back on, fine location ignored through app ops must still stop
        // StartLocation from creating an instance.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_FINE_LOCATION, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        AmapSDK.StartLocation(22);
        assertNull(AmapSDK.amapSdkInstance);
    }

    @Test
    public void amapErrorFixReachesLuaAsNotOkAndSecondStartRestarts() throws Exception {
        AmapSDK.StartLocation(23);
        AmapSDK.amapSdkInstance.mLocationListener.onLocationChanged(amapFix(12));
        assertFalse(onlyFixFor(23, lua()).getBoolean("ok"));

        // With a counting client swapped in, a second StartLocation on the existing instance is
        // expected only to start it, with no option call, and stopLocation to stop it.
        CountingClient client = new CountingClient(activity);
        AmapSDK.amapSdkInstance.mLocationClient = client;
        AmapSDK.StartLocation(24);
        AmapSDK.stopLocation();
        assertEquals(Arrays.asList("start", "stop"), client.calls);

        // After onDestroy, StartLocation is still expected to leave a client in place.
        AmapSDK.amapSdkInstance.onDestroy();
        AmapSDK.StartLocation(26);
        assertNotNull(AmapSDK.amapSdkInstance.mLocationClient);
    }

    @Test
    public void amapDistanceAndOptions() throws Exception {
        // Purpose 1, set before the start, is expected to appear as SignIn on the option
        // StartLocation builds.
        callPrivate("setLocationPurpose", 1);
        AmapSDK.StartLocation(25);
        assertEquals(AMapLocationClientOption.AMapLocationPurpose.SignIn,
                AmapSDK.amapSdkInstance.mLocationOption.getLocationPurpose());
        // No fix has arrived yet, so the distance is -1.
        assertEquals(-1, AmapSDK.GetDistance(30.5f, 114.3f));

        AmapSDK.amapSdkInstance.mLocationListener.onLocationChanged(amapFix(0));
        float[] metres = new float[1];
        // Each result must match Location.distanceBetween from the fix at 30.5, 114.3 to within
        // one metre, both for a nearby point and for a far one.
        for (float[] point : new float[][] {{30.6f, 114.4f}, {39.9f, 116.4f}}) {
            Location.distanceBetween(30.5, 114.3, point[0], point[1], metres);
            assertEquals(metres[0], AmapSDK.GetDistance(point[0], point[1]), 1);
        }
        // A latitude of 255 is outside the valid range and gives -1.
        assertEquals(-1, AmapSDK.GetDistance(255f, 114.3f));

        CountingClient client = new CountingClient(activity);
        AmapSDK.amapSdkInstance.mLocationClient = client;
        // Each setter call is expected to record the resulting option followed by stop and start.
        // After the mode change, the recorded option reads Battery_Saving.
        callPrivate("setLocationPurpose", 1);
        callPrivate("setLocationMode", 0);
        assertEquals(Arrays.asList("Transport Hight_Accuracy", "stop", "start", "Transport Battery_Saving", "stop", "start"),
                client.calls);
    }

    /**
     * Grants location permission, starts the Baidu path, and primes the client's geocoder so that
     * its reverse lookup returns this address.
     */
    private LocationClient startBaidu(int handler) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BaiduSDK.StartLocation(handler);
        // mLocClient and the client's geocoder are read by reflection, because neither is exposed.
        LocationClient client = (LocationClient) field(BaiduSDK.baiduSdkInstance, "mLocClient");
        Address place = new Address(Locale.CHINA);
        place.setAdminArea("北京市");
        place.setLocality("北京市");
        place.setSubLocality("东城区");
        place.setThoroughfare("东长安街");
        shadowOf((Geocoder) field(client, "geocoder")).setFromLocation(Collections.singletonList(place));
        return client;
    }

    @Test
    public void baiduFixReachesLuaAndStopsTheScan() throws Exception {
        LocationClient client = startBaidu(31);
        assertTrue(client.isStarted());

        // The simulated GPS fix reaches the started client through the shadow LocationManager, and
        // that client geocodes it and hands it on.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.9, 116.4));
        JSONObject json = onlyFixFor(31, lua());
        assertTrue(json.getBoolean("ok"));
        assertEquals(39.9, json.getDouble("dwLatiude"), 1e-9);
        assertEquals(116.4, json.getDouble("dwLongitude"), 1e-9);
        assertEquals("北京市", json.getString("province"));
        assertEquals("东城区", json.getString("district"));
        assertEquals("东长安街", json.getString("street"));
        // The client being stopped here means it stopped itself on the first fix, which
        // LocationClient does only when its scan span is below 1000 ms.
        assertFalse(client.isStarted());

        // With permission denied, a restart on the same client delivers a failed fix, reported as
        // ok false for handler 35, yet the client still counts as started.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BaiduSDK.StartLocation(35);
        assertFalse(onlyFixFor(35, lua()).getBoolean("ok"));
        assertTrue(client.isStarted());
    }

    @Test
    public void baiduStopsWhenTheActivityIsDestroyed() throws Exception {
        LocationClient client = startBaidu(32);
        // Destroying the activity must stop the client and clear the singleton. A later
        // StartLocation then builds a new client that is started.
        controller.pause().stop().destroy();
        assertFalse(client.isStarted());
        assertNull(BaiduSDK.baiduSdkInstance);

        BaiduSDK.StartLocation(34);
        assertTrue(((LocationClient) field(BaiduSDK.baiduSdkInstance, "mLocClient")).isStarted());
    }

    @Test
    public void baiduDistanceIsTruncatedMetres() throws Exception {
        startBaidu(33);
        // There is no fix yet, so the distance is -1.
        assertEquals(-1, BaiduSDK.GetDistance(39.91f, 116.4f));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.9, 116.4));
        // Drops the two Lua calls produced by the fix.
        lua();

        float[] metres = new float[1];
        Location.distanceBetween(39.9, 116.4, 39.91f, 116.4f, metres);
        // The result is the float metres cast to int, so it is truncated. Here 0.01 degree of
        // latitude comes to between 1100 and 1120 m.
        assertEquals((int) metres[0], BaiduSDK.GetDistance(39.91f, 116.4f));
        assertTrue(metres[0] > 1100 && metres[0] < 1120);
        // A longitude of 255 is out of range and gives -1.
        assertEquals(-1, BaiduSDK.GetDistance(39.91f, 255f));
    }

    @Test
    public void latitudeAndLongitudeFromTheLastFix() {
        // Without location permission the result is "0.0,0.0".
        assertEquals("0.0,0.0", LocationUtils.getLatitudeAndLongitude());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission but no last known fix, the result is "", and the location source
        // settings screen is opened.
        assertEquals("", LocationUtils.getLatitudeAndLongitude());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 39.9, 116.4));
        // Longitude comes first, then latitude, each with six decimals.
        assertEquals("116.400000,39.900000", LocationUtils.getLatitudeAndLongitude());
        // Under Locale.GERMANY the separator is still a dot, so the format is expected not to
        // follow the default locale.
        assertEquals("116.400000,39.900000", withDecimalComma(LocationUtils::getLatitudeAndLongitude));

        locations.setLocationEnabled(false);
        // With location switched off, the result is "" and the settings screen opens again, even
        // though a last known fix exists.
        assertEquals("", LocationUtils.getLatitudeAndLongitude());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
