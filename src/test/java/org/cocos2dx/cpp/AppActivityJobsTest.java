/*
 * These Robolectric tests cover AppActivity's static methods for Lua: permissions, battery,
 * network changes, clipboard, photo picking and saving, settings, orientation, launching apps,
 * native buttons and dialogs, and configuration changes. Each test starts the game activity with
 * start(), drives it through shadows and simulated results, and checks recorded Lua lines such as
 * "function N: value", "release N" or "global Name: value". A bare lua() before an action takes
 * the earlier calls, so the next assertion sees only that action's calls.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppActivityJobsTest extends GameTestBase {

    /**
     * A blank bitmap is encoded as PNG bytes in memory, for content streams and files.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void locationOn(boolean on) {
        // The location setting is switched through the shadow; it decides the location-settings
        // branch in the permission checks.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    /**
     * This asserts the last permission request used the expected request code and returns its
     * first permission.
     */
    private String lastRequested(int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        return request.requestedPermissions[0];
    }

    @Test
    public void permissionResultReachesLuaOnce() {
        start();
        locationOn(true);
        lua();
        // With location on, permission group "1" asks for READ_PHONE_STATE under request code 1.
        AppActivity.checkPermissionsEx("1", 7);
        assertEquals(Manifest.permission.READ_PHONE_STATE, lastRequested(1));

        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A granted result calls handler 7 with true and then releases it, so it fires only once.
        assertEquals(Arrays.asList("function 7: true", "release 7"), lua());
    }

    @Test
    public void permissionBranches() {
        start();
        locationOn(false);
        // With location off, checkAllPermissions returns true and opens the location settings
        // screen for a result.
        assertTrue(AppActivity.checkAllPermissions(1));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        locationOn(true);
        // Granting read storage under code 4 leads straight to asking for write storage under code
        // 5, so the requests run as a chain.
        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, lastRequested(5));

        // A denied fine-location request that should show a rationale still moves on to coarse
        // location under code 3.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, lastRequested(3));
    }

    @Test
    public void batteryLevelIsTheFractionOfScale() {
        start();
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Level 45 of scale 100 gives 0.45, formatted with six decimals.
        assertEquals("0.450000", AppActivity.getBatteryLevel());
        // Run under withDecimalComma, the value must still use a point, not a comma.
        assertEquals("0.450000", withDecimalComma(AppActivity::getBatteryLevel));
    }

    @Test
    public void networkChangesReachLuaEachTime() {
        start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Handler 9 stays registered. Each of the three broadcasts below reaches it, and no
        // release is recorded.
        AppActivity.registerNetworkChangeCallback(9);
        lua();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Collections.singletonList("function 9: wifi"), lua());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Collections.singletonList("function 9: mobile"), lua());
        // With no active network the report is none.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Collections.singletonList("function 9: none"), lua());

        // Registering 0 turns the reports off, because a handler of 0 or below counts as unset.
        AppActivity.registerNetworkChangeCallback(0);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Collections.emptyList(), lua());
    }

    @Test
    public void clipboardGivesTheTextBack() {
        start();
        // An empty clipboard reads back as an empty string, not null.
        assertEquals("", AppActivity.getClipboardText());
        AppActivity.setClipboardText("room 42");
        assertEquals("room 42", AppActivity.getClipboardText());
    }

    @Test
    public void pickedPhotoIsSavedAndItsPathReachesLua() {
        start();
        // launchCamera opens a GET_CONTENT picker for any image type.
        AppActivity.launchCamera(11);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());

        Uri picked = Uri.parse("content://media/external/images/1");
        // The picked uri resolves to an 8x6 PNG through the content resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(8, 6)));
        lua();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The picture is saved under a fixed /sdcard path, and that path goes to handler 11 with
        // no release.
        assertEquals(Collections.singletonList("function 11: /sdcard/zzGame_selectPhotoFileName.png"), lua());
        assertEquals(8, BitmapFactory.decodeFile("/sdcard/zzGame_selectPhotoFileName.png").getWidth());

        File unwritable = new File("/sdcard/zzGame_selectPhotoFileName.png");
        // Replacing the file with a directory of the same name makes the next write fail.
        assertTrue(unwritable.delete() && unwritable.mkdir());
        try {
            shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(8, 6)));
            shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
            // When the save fails, the handler gets an empty string.
            assertEquals(Collections.singletonList("function 11: "), lua());
        } finally {
            // The directory is removed even if the assertion fails, so later runs can write the
            // file again.
            unwritable.delete();
        }
    }

    @Test
    public void comingBackFromDetailsSettingsCallsLuaOnce() {
        start();
        AppActivity.launchDetailsSettingActivity(12);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The data uri names this app's own package.
        assertEquals("package:com.velrebex.jamj", settings.intent.getDataString());

        lua();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Two results arrive, but only one Lua call is recorded, so the handler is answered once.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Not from the result itself: Lua is called on the GL thread, the main looper here.
        assertTrue(ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG).isEmpty());
        assertEquals(Collections.singletonList("function 12: "), lua());
    }

    @Test
    public void orientationFollowsLua() {
        start();
        AppActivity.changedActivityOrientation("portrait");
        // Portrait maps to SENSOR_PORTRAIT, and getActivityOrientation then reports 2; landscape
        // reports 1.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(2, AppActivity.getActivityOrientation());
        AppActivity.changedActivityOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(1, AppActivity.getActivityOrientation());
    }

    @Test
    public void startsAnInstalledAppOrOpensTheUri() {
        start();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        // A package with a launcher activity is installed, so a launch intent for it can be
        // resolved.
        shadowOf(activity.getPackageManager()).installPackage(other);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        AppActivity.zzStartAppActivity("com.example.other", "https://example.org/get");
        // An installed package is started through its launcher activity.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        AppActivity.zzStartAppActivity("com.example.missing", "https://example.org/get");
        // A missing package falls back to viewing the uri.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/get", opened.getDataString());
    }

    @Test
    public void savedImageLandsInTheAlbumAt1280x720() throws Exception {
        start();
        File source = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(png(64, 64));
        }
        lua();
        AppActivity.saveImageToOSPhotos(source.getPath(), 13);

        // Exactly one file lands in the public Pictures folder, and its name ends in .JPEG.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".JPEG"));
        Bitmap stored = BitmapFactory.decodeFile(saved[0].getPath());
        // A 64x64 source comes out 1280x720, so the saved image is scaled to a fixed size whatever
        // its ratio.
        assertEquals(1280, stored.getWidth());
        assertEquals(720, stored.getHeight());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        // Success releases handler 13 without calling it; the outcome shows only as a toast and
        // the scan broadcast.
        assertEquals(Collections.singletonList("release 13"), lua());

        // With invalid data disallowed, decoding a missing file fails instead of yielding a
        // bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        AppActivity.saveImageToOSPhotos(new File(source.getParent(), "missing.png").getPath(), 15);
        // Failure also only releases the handler, and the toast reports it.
        assertEquals(Collections.singletonList("release 15"), lua());
        assertEquals("保存失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyCallsLuasHandler() {
        start();
        AppActivity.setAppDestoryLuaCallbackHandler(14);
        lua();
        // Destroying the activity calls the registered handler with an empty argument.
        controller.pause().stop().destroy();
        assertEquals(Collections.singletonList("function 14: "), lua());
    }

    @Test
    public void miniProgramExtInfoAtStartAndOnNewIntent() {
        start(new Intent().putExtra(AppActivity.MiniprogramExtInfo, "room=1"));
        // Ext info from the starting intent becomes the Lua global LaunchFromWXReq and is kept for
        // getMiniprogramExtInfo.
        assertEquals(Collections.singletonList("global LaunchFromWXReq: room=1"), lua());
        assertEquals("room=1", AppActivity.getMiniprogramExtInfo());

        // setMiniprogramExtInfo does not store its argument; afterwards the stored value reads as
        // "".
        AppActivity.setMiniprogramExtInfo("ignored");
        assertEquals("", AppActivity.getMiniprogramExtInfo());

        controller.newIntent(new Intent().putExtra(AppActivity.MiniprogramExtInfo, "room=2"));
        assertEquals(Collections.singletonList("global LaunchFromWXReq: room=2"), lua());
        // A blank ext info on a new intent is skipped: no global is set and the stored value stays
        // room=2.
        controller.newIntent(new Intent().putExtra(AppActivity.MiniprogramExtInfo, "  "));
        assertEquals(Collections.emptyList(), lua());
        assertEquals("room=2", AppActivity.getMiniprogramExtInfo());
    }

    @Test
    public void webLinkQueryIsKeptUntilCleared() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("jamj://open?room=7&code=x")));
        // The query of a VIEW intent's uri is kept whole, as one string.
        assertEquals("room=7&code=x", AppActivity.getWebOpenAppLinkDatas());
        AppActivity.clearWebOpenAppLinkDatas();
        assertEquals("", AppActivity.getWebOpenAppLinkDatas());
    }

    /**
     * This builds a single-pointer event at the given coordinates, timed at the current uptime.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void exitButtonClicksToLuaAndDragsWithoutClicking() throws Exception {
        start();
        AppActivity.showNativeActionButton();
        lua();
        // The button starts visible at x 0.
        View button = activity.actionButton;
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(0f, button.getX(), 0f);
        // The button sits in a container that is added to the content view.
        assertEquals(activity.findViewById(android.R.id.content), ((View) button.getParent()).getParent());

        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        // A tap without movement clicks, and sets the Lua global NativeButtonClick to BUTTON_EXIT.
        assertEquals(Collections.singletonList("global NativeButtonClick: BUTTON_EXIT"), lua());

        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 60));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 110, 60));
        // Moving from (10,10) to (110,60) shifts the button by (100,50) from x 0, and records no
        // click.
        assertEquals(100f, button.getX(), 0.5f);
        assertEquals(50f, button.getY(), 0.5f);
        assertEquals(Collections.emptyList(), lua());

        // Called from another thread, hideNativeActionButton takes effect only when the main
        // looper runs.
        Thread glThread = new Thread(AppActivity::hideNativeActionButton);
        glThread.start();
        glThread.join();
        assertEquals(View.VISIBLE, button.getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    @Test
    public void nativeDialogButtonsReachLua() {
        start();
        AppActivity.showNativeActionDialog("Title", "Text", " ", "Cancel");
        lua();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A blank positive label falls back to 确定.
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Collections.singletonList("global NativeDialogAction: DIALOG_ACTION_OK"), lua());

        AppActivity.showNativeActionDialog("Title", "Text", "OK", "Cancel");
        lua();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(Collections.singletonList("global NativeDialogAction: DIALOG_ACTION_CANCEL"), lua());

        AppActivity.showNativeActionDialog("Title", "Text", "OK", "");
        lua();
        // An empty negative label hides that button.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void buildVersionIsTheResourceString() {
        start();
        // The version is the resource string, 1.0 here.
        assertEquals("1.0", AppActivity.getBuildVersion());
    }

    @Test
    public void anotherSmallestWidthRelaunchesTheApp() {
        start();
        Configuration same = new Configuration(activity.getResources().getConfiguration());
        same.orientation = Configuration.ORIENTATION_PORTRAIT;
        // An orientation change with the same smallest width keeps the activity running.
        controller.configurationChange(same);
        assertFalse(activity.isFinishing());

        Configuration wider = new Configuration(activity.getResources().getConfiguration());
        wider.smallestScreenWidthDp += 100;
        // A smallest width 100 dp larger finishes the activity, starts a new AppActivity and kills
        // the process.
        controller.configurationChange(wider);
        assertTrue(activity.isFinishing());
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void debugStartKeepsTheWifiAddressOrWarns() throws Exception {
        // The property switches on the debug start path and must be set before start().
        System.setProperty("cocos2d.debug", "true");
        try {
            Context app = RuntimeEnvironment.getApplication();
            WifiInfo info = ShadowWifiInfo.newInstance();
            // Java bytes are signed, so 200 needs a cast; the address reads 10.1.2.200.
            shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {10, 1, 2, (byte) 200}));
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            start();
            // In debug mode on wifi, the connection's address is kept as a dotted string and no
            // dialog is shown.
            assertEquals("10.1.2.200", AppActivity.getLocalIpAddress());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            // On mobile data a second start shows a dialog asking for wifi.
            start();
            assertEquals("Please open WIFI for debuging...",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // The debug property is cleared even on failure, so other tests run without it.
            System.clearProperty("cocos2d.debug");
        }
    }
}
