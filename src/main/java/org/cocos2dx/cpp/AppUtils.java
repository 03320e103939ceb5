/*
 * These helpers read device and SIM identifiers, check the location switch and app-op modes, and
 * save a bitmap into the public Pictures folder. getDeviceClientId, getSubscriberId and saveBitmap
 * use the activity stored by init, so init must run first. isLocServiceEnable and checkOp take
 * their own context and do not depend on init.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Static helpers for the SDK bridges; init keeps the game activity that they work against.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";
    /**
     * This is null until init runs. getDeviceClientId would then throw a NullPointerException, and
     * getSubscriberId would catch it and return "".
     */
    private static Activity st_activity = null;

    public static void init(Activity activity) {
        st_activity = activity;
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceClientId() {
        return Settings.Secure.getString(st_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // "" where the platform does not give the SIM's subscriber id.
    @SuppressLint("HardwareIds")
    public static String getSubscriberId() {
        // Any exception lands in the catch and also yields "", for example a SecurityException
        // when phone-state permission is missing.
        try {
            TelephonyManager tm = (TelephonyManager) st_activity.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm.getSubscriberId();
            return id == null ? "" : id;
        } catch (Exception e) {
            Log.d(TAG, "getSubscriberId: " + e);
            return "";
        }
    }

    // 手机定位开关是否打开
    public static boolean isLocServiceEnable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts, so the result is false only when both GPS and network location
        // are off.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The AppOpsManager mode of the operation for this app: by its number where the platform takes
     * it, else by its name.
     */
    public static int checkOp(Context context, int op, String opStr) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // The int-op overload is looked up reflectively. If the lookup or the invoke fails for
            // any reason, the catch falls back to the public string-op overload.
            Method method = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            // The boxed Integer returned by invoke is unboxed to the mode, such as
            // AppOpsManager.MODE_ALLOWED.
            return (Integer) method.invoke(appOps, op, Process.myUid(), context.getPackageName());
        } catch (Exception e) {
            // opStr must name the same operation as op, so that both paths report the same mode.
            return appOps.checkOpNoThrow(opStr, Process.myUid(), context.getPackageName());
        }
    }

    // 保存图片到系统相册，并通知图库扫描
    public static boolean saveBitmap(Bitmap bitmap, String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The result of mkdirs is ignored. If the folder cannot be made, opening the
        // FileOutputStream throws an IOException and the method returns false.
        dir.mkdirs();
        File file = new File(dir, fileName);
        // try-with-resources closes the stream before the scan broadcast is sent. A file with the
        // same name is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // This line is reached only after a successful write, and it needs init to have set
        // st_activity.
        st_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }
}
