/*
 * Hosts the game's Android activity for a Cocos2d-x Lua engine and exposes static entry points
 * that Lua calls through the bridge. onCreate stores the live instance in currInstance, which the
 * static methods that touch the activity depend on. The first onResume then runs a one-time init
 * that covers SDKs, crash reporting, orientation, a network receiver, launch-intent data and the
 * clipboard. Results from permission prompts, pickers and settings screens come back through
 * onRequestPermissionsResult and onActivityResult. Those hand strings to Lua callback handles
 * saved earlier in static int fields, and calls on saved handles are posted with runOnGLThread.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.gcloudsdk.gcloud.voice.GCloudVoiceEngine;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.velrebex.jamj.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.notchlib.INotchScreen;
import org.cocos2dx.notchlib.NotchScreenManager;
import org.cocos2dx.sdk.BaiduSDK;
import org.cocos2dx.sdk.WechatSDK;

/**
 * Static methods here are called from Lua and reach the activity through currInstance, so none of
 * them may run before onCreate has assigned it.
 */
public class AppActivity extends Cocos2dxActivity {

    public static String TAG = "AppActivityTag";
    /**
     * Set in onCreate and never cleared, so after a restart it points at the newest activity
     * instance.
     */
    public static AppActivity currInstance = null;
    /**
     * Lua handle that receives the saved file path after an image is picked under request
     * CHOOSE_PHOTO.
     */
    public static int selectPhoto_luaCallback = 0;
    /**
     * Intent extra key read in init and onNewIntent to get mini-program launch data.
     */
    public static final String MiniprogramExtInfo = "miniprogram_extinfo";

    /**
     * Activity request codes matched in onActivityResult; code 1 is also passed to
     * requestPermissions, but permission results arrive on a separate callback, so the two uses do
     * not collide.
     */
    private static final int CHOOSE_PHOTO = 0;
    private static final int APP_PERMISSION_SETTING_ACTIVITY = 1;

    /**
     * Lua handle called from onDestroy; init resets it to 0, so a handler set before the first
     * onResume is dropped.
     */
    private static int _appDestoryLuaCallbackHandler = 0; 
    /**
     * One-shot Lua handle for the READ_PHONE_STATE result; permissionsCallback calls it once and
     * then releases it.
     */
    public static int _appPermissionsLuaCallbackHandler = 0;
    public static int permissionsetting_luaCallback = 0;
    public static int ZZSDKLuaHandler = 0;
    static String hostIPAdress = "0.0.0.0";
    /**
     * 1 means sensor landscape and 2 means sensor portrait, as written by
     * changedActivityOrientation.
     */
    public int orientationType = 1;
    public static boolean open_full_screen = true;
    /**
     * Latest non-blank mini-program extra from the launching or new intent; it is cleared by
     * setMiniprogramExtInfo.
     */
    public String extInfo = "";
    /**
     * Guard that makes initPermissionsAndOtherInfoSdk run once per activity instance; onDestroy
     * also checks it, because the network receiver is only registered inside init.
     */
    public boolean is_init_sdk = false;
    private static NetworkConnectChangedReceiver mNetworkChangedReceiver;
    private static ClipboardManager mClipboardManager;
    private NotchScreenManager notchScreenManager = NotchScreenManager.getInstance();
    /**
     * Filled asynchronously by the notch callback in onCreate, so it can still be null when read
     * early.
     */
    public INotchScreen.NotchScreenInfo notch_screen_info;
    public Button actionButton;
    /**
     * Query string of the last ACTION_VIEW intent, or empty; Lua reads it and clears it through
     * the static accessors.
     */
    private static String webOpenAppLinkDatas = "";
    /**
     * Copy of the configuration at creation; onConfigurationChanged compares against it and never
     * updates it.
     */
    Configuration oldConfig;

    /**
     * Returns true below Android M, because runtime checks only happen from M on, and a pre-M
     * target uses the PermissionChecker path.
     */
    public boolean selfPermissionGranted(String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;
        // Fallback used when the package lookup fails; 22 is below M, so the PermissionChecker
        // branch is taken.
        int targetSdkVersion = 22;
        try {
            final PackageInfo info = currInstance.getPackageManager().getPackageInfo(
                    currInstance.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= Android M, we can
                // use Context#checkSelfPermission
                result = currInstance.checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                result = PermissionChecker.checkSelfPermission(currInstance, permission)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }

        return result;
    }

    /**
     * Reports whether device location services are on, not whether this app holds a location
     * permission; checkAllPermissions refuses to request anything while this is false.
     */
    public boolean isLocationEnabled(){
        /*
         * 从安卓4.4开始，需要判断两个地方：Settings.Secure.LOCATION_MODE、LocationManager.GPS_PROVIDER
         * 从安卓5.0开始，在4.4的基础上，还需要判断LocationManager.NETWORK_PROVIDER
         */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                // Throws SettingNotFoundException when the key is absent, which is treated as
                // location off.
                int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);

                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();

                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            // Before KitKat, an empty or null provider list means no provider is enabled.
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        //禁止休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 监听屏幕方向变化
        oldConfig = new Configuration(this.getResources().getConfiguration());

        // Must be assigned before any static entry point or later lifecycle callback runs, since
        // they all dereference it.
        currInstance = this;

        AppUtils.init(this);

        // 全面屏切换
        if(open_full_screen)
        {
            // Allows drawing into the notch area, then asks for the cutout geometry
            // asynchronously.
            notchScreenManager.setDisplayInNotch(this);
            notchScreenManager.getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
                @Override
                public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                    currInstance.notch_screen_info = notchScreenInfo; 
                }
            });
        }
    }

    /**
     * Called from onResume, so it runs on the UI thread after the native engine is up; the flag is
     * set first, so a failure later in the body is not retried.
     */
    public void initPermissionsAndOtherInfoSdk()
    {
        if(is_init_sdk == true)
            return;
        is_init_sdk = true;

        // QQ X5初始化
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean arg0) {
                // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                Log.d("app", " onViewInitFinished is " + arg0);
            }

            @Override
            public void onCoreInitFinished() {
                Log.d("app", " onCoreInitFinished");
            }
        };
        // Lets the X5 web core download over mobile data before the environment init starts.
        QbSdk.setDownloadWithoutWifi(true);
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);

        GCloudVoiceEngine.getInstance().init(getApplicationContext(), this);

        // Both SDK objects are created on the UI thread; this method already runs there via
        // onResume, so the post only defers them to a later loop pass.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WechatSDK.getInstanceIWXAPI(); 
                new BaiduSDK(); 
            }
        });

        // 自定义崩溃处理回调
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        // On a crash, the reporter asks for extra key/value data; the native debug stack text is
        // sent under the single key Key, plus a fixed UTF-8 byte payload.
        CrashReport.CrashHandleCallback callback = new CrashReport.CrashHandleCallback() {
            @Override
            public Map<String, String> onCrashHandleStart(int crashType, String errorType,
                    String errorMessage, String errorStack) {
                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                String debugInfo = getDebugStackInfo();
                map.put("Key", debugInfo);
                return map;
            }

            @Override
            public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType,
                    String errorMessage, String errorStack) {
                try {
                    return "Extra data.".getBytes("UTF-8");
                } catch (Exception e) {
                }
                // Only reached if UTF-8 encoding throws, in which case no extra bytes are
                // attached.
                return null;
            }
        };
        strategy.setCrashHandleCallback(callback);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);

        strategy.setDeviceID(AppUtils.getDeviceClientId());
        strategy.setDeviceModel(Build.MODEL);

        //强制横竖屏
        if (nativeIsLandScape()) {    
            // 横屏 
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);    
        } else {    
            // 竖屏 
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);    
        }

        //禁止休眠
        if (nativeIsDebug()) {
            // Everything in this branch applies only when the native side reports a debug build.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //如果没有链接wifi，提示用户开启
            if(isNetworkConnected() == false)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Warning");
                builder.setMessage("Please open WIFI for debuging...");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens Wi-Fi settings and then ends both the activity and the process, so
                        // the game must be launched again after Wi-Fi is turned on.
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        finish();
                        System.exit(0);
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.setCancelable(true);
                builder.show();
            }
 
            // Little-endian Wi-Fi address, used by getLocalIpAddress.
            hostIPAdress = getHostIpAddress();
        }

        // zzSDK - 注册网络状态变化监听
        IntentFilter intentFilter = new IntentFilter();
        // 监听网络变化信息
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 监听wifi连接信息
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // 监听wifi连接状态信息
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Registered here, not in onCreate; onDestroy unregisters it only when is_init_sdk is
        // true, which keeps the two calls paired.
        mNetworkChangedReceiver = new NetworkConnectChangedReceiver(); // 实例化广播类
        currInstance.registerReceiver(mNetworkChangedReceiver, intentFilter); // 注册广播

        // 小程序分享相关

        // 获取小程序跳转信息
        String mEXTINFO = getIntent().getStringExtra(MiniprogramExtInfo);
        // Blank or whitespace-only extras are ignored, so extInfo keeps its previous value.
        if (mEXTINFO != null && !mEXTINFO.trim().isEmpty()) {
            extInfo = mEXTINFO;

            // Calls the native Lua entry directly on this UI thread, unlike the handle callbacks
            // that are posted to the GL thread.
            callLuaFunction("LaunchFromWXReq", extInfo);

            Log.d("AppActivity","MINIPROGRAMEXTINFO:" + mEXTINFO);
        }

        // new WebOpen APP
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        // Reset before parsing so a launch without a VIEW URI does not keep an older query; for a
        // data URI with query room=12 the stored value is room=12.
        webOpenAppLinkDatas = "";
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            Log.d("webOpenApp", "onCreate Query: " + data.getQuery());
            webOpenAppLinkDatas = data.getQuery();
            // getQuery returns null when the URI has no query part, and the field is kept non-null
            // for Lua.
            if (webOpenAppLinkDatas == null) webOpenAppLinkDatas = "";
        } 

        // init luaCallback
        _appDestoryLuaCallbackHandler = 0;

         // Clipboard init
        try {
            // Lua-facing clipboard methods rely on this manager, so they only work after init has
            // run.
            mClipboardManager = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
        } catch (Exception e) { 
            e.printStackTrace();
            // Retry through the static engine context on the UI thread; if that also yields null,
            // the clipboard methods will fail when called.
            runOnUiThread(new Runnable() {
                public void run() {
                    mClipboardManager = (ClipboardManager) Cocos2dxActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (null == mClipboardManager) Log.d(TAG, "init mClipboardManager failed");
                }
            });
        }
    }

    /**
     * The code string must parse as an integer index 0–6 into the permission table in
     * checkAllPermissions; otherwise parseInt or the array access throws.
     */
    public static void checkPermissionsEx(final String request_code, final int callback) {
        int i_request_code = Integer.parseInt(request_code);
        // Only the READ_PHONE_STATE result (index 1) ever calls this handle back.
        _appPermissionsLuaCallbackHandler = callback;
        checkAllPermissions(i_request_code);
    }

    /**
     * Returns false only when a request was started for a permission not yet granted; it returns
     * true when the permission is already held, and also when location is off, after opening
     * location settings.
     */
    public static boolean checkAllPermissions(final int request_code) {
        if(currInstance.isLocationEnabled())
        {
            // Order defines the index codes: 0 contacts, 1 phone state, 2 fine location, 3 coarse
            // location, 4 read storage, 5 write storage, 6 record audio.
            String[] permissions = {
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
            };

            if (!currInstance.selfPermissionGranted(permissions[request_code])) {
                if (permissions[request_code] == Manifest.permission.SYSTEM_ALERT_WINDOW && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.canDrawOverlays(currInstance)) {
                    // 请求系统弹出框权限
                    currInstance.showToast("请开启悬浮窗权限...");
                    Intent systemAlertWindowIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    Uri uri = Uri.parse("package:" + currInstance.getPackageName());
                    systemAlertWindowIntent.setData(uri);
                    currInstance.startActivityForResult(systemAlertWindowIntent, 1002);
                } else {
                    // Index 1 also asks for a privileged phone-state permission; the result
                    // handler looks only at the first entry, READ_PHONE_STATE.
                    if(request_code == 1)
                    {
                        ActivityCompat.requestPermissions(currInstance, new String[]{
                                permissions[request_code],
                                "android.permission.READ_PRIVILEGED_PHONE_STATE"
                        }, request_code);
                    } else {
                        ActivityCompat.requestPermissions(currInstance, new String[]{permissions[request_code]}, request_code);
                    }
                }
                return false;
            }
        }
        else
        {
            // Location services off blocks every permission request, including ones unrelated to
            // location such as audio.
            currInstance.showToast("系统检测到未开启定位服务，请开启...");
            Intent intent = new Intent();

            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            currInstance.startActivityForResult(intent, 1315);
        }
        return true;
    }

    /**
     * Posts the result string to Lua on the GL thread and releases the handle there, so each
     * checkPermissionsEx call gets one answer.
     */
    private static void permissionsCallback(final String finalResultJsonStr) {
        currInstance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                        _appPermissionsLuaCallbackHandler, finalResultJsonStr);

                Cocos2dxLuaJavaBridge.releaseLuaFunction(_appPermissionsLuaCallbackHandler);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty array comes back when the request was interrupted, and there is nothing to
        // dispatch.
        if (permissions.length == 0) {
            return;
        }
        // Dispatches on the first requested permission only, with grantResults[0] as its result; a
        // two-permission request at index 1 is judged by READ_PHONE_STATE alone.
        switch (permissions[0]) {
            case Manifest.permission.ACCESS_FINE_LOCATION://精准的定位
                //允许权限申请
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意使用GPS
                    Log.d("permission", "允许访问精良位置授权成功:" + grantResults[0]);
                } else {
                    //用户拒绝使用GPS
                    //被禁止(权限):第一次申请，将不再出现弹窗
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                currInstance, permissions[0])) {
                        currInstance.showToast("允许访问位置权限授权失败，请手动开启权限...");
                    }
                    else {
                        // Index 3 is ACCESS_COARSE_LOCATION, so a denied fine-location request
                        // falls back to asking for coarse location.
                        checkAllPermissions(3);
                    }
                    Log.d("permission", "允许访问精良位置权限授权失败:" + grantResults[0]);
                }
                break;
            case Manifest.permission.READ_PHONE_STATE://读取手机状态
                boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // The only branch that reports to Lua, sending the literal string true or false.
                permissionsCallback( isGranted ? "true":"false" );
                break;
            case Manifest.permission.READ_CONTACTS://获取用户联系人
                //允许权限申请
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意使用
                    Log.d("permission", "读取用户联系人数据权限授权成功:" + grantResults[0]);
                } else {
                    //用户拒绝使用
                    //被禁止(权限):第一次申请，将不再出现弹窗
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            currInstance, permissions[0])) {
                        currInstance.showToast("读取用户联系人权限授权失败，请手动开启权限...");
                    }
                    Log.d("permission", "读取用户联系人授权失败:" + grantResults[0]);
                }
                break;
            case Manifest.permission.RECORD_AUDIO://录音
                //允许权限申请
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意使用
                    Log.d("permission", "录音权限授权成功:" + grantResults[0]);
                } else {
                    //用户拒绝使用
                    //被禁止(权限):第一次申请，将不再出现弹窗
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            currInstance, permissions[0])) {
                        currInstance.showToast("录音权限授权失败，请手动开启权限...");
                    }
                    Log.d("permission", "录音权限授权失败:" + grantResults[0]);
                }
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION://粗略的定位
                //允许权限申请
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意使用GPS
                    Log.d("permission", "允许访问粗略的位置授权成功:" + grantResults[0]);
                } else {
                    //用户拒绝使用GPS
                    //被禁止(权限):第一次申请，将不再出现弹窗
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            currInstance, permissions[0])) {
                        currInstance.showToast("允许访问粗略的位置权限授权失败，请手动开启权限...");
                    }
                    Log.d("permission", "允许访问粗略的位置授权失败:" + grantResults[0]);
                }
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE://写外部存储
                //允许权限申请
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意使用
                    Log.d("permission", "写外部存储权限授权成功:" + grantResults[0]);
                } else {
                    //用户拒绝使用
                    //被禁止(权限):第一次申请，将不再出现弹窗
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            currInstance, permissions[0])) {
                        currInstance.showToast("写外部存储权限授权失败，请手动开启权限...");
                    }
                    Log.d("permission", "写外部存储权限授权失败:" + grantResults[0]);
                }
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE://读外部存储
                //允许权限申请
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意使用
                    Log.d("permission", "读外部存储权限授权成功:" + grantResults[0]);
                    // Index 5 is WRITE_EXTERNAL_STORAGE, so a granted read permission chains into
                    // the write request.
                    checkAllPermissions(5);
                } else {
                    //用户拒绝使用
                    //被禁止(权限):第一次申请，将不再出现弹窗
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            currInstance, permissions[0])) {
                        currInstance.showToast("读外部存储权限授权失败，请手动开启权限...");
                    }
                    else
                    {
                        // A denial that may still be re-asked moves on to the write request as
                        // well; a permanent denial stops the chain with a toast.
                        checkAllPermissions(5);
                    }
                    Log.d("permission", "读外部存储权限授权失败:" + grantResults[0]);
                }
                break;
        }
    }

    // 小程序分享相关
    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance is reused, repeating the same extra and ACTION_VIEW
        // parsing as init.
        super.onNewIntent(intent);
        // 1.此方法为android官方提供，用于Activity复用时的数据接收。
        // 2.如果Activity复用，此方法必须重写，否则所用getIntent方法获取的都是第一次启动的Intent对象。
        setIntent(intent);
        // 获取小程序跳转信息
        String mEXTINFO = getIntent().getStringExtra(MiniprogramExtInfo);
        
        if (mEXTINFO != null && !mEXTINFO.trim().isEmpty()) {
            extInfo = mEXTINFO;

            callLuaFunction("LaunchFromWXReq", extInfo);

            Log.d("AppActivity","MINIPROGRAMEXTINFO:" + mEXTINFO);
        }

        // new WebOpen APP
        String action = intent.getAction();
        Uri data = intent.getData();
        // Cleared first, so a new intent without a VIEW URI wipes any earlier link data.
        webOpenAppLinkDatas = "";
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            Log.d("webOpenApp", "onCreate Query: " + data.getQuery());
            webOpenAppLinkDatas = data.getQuery();
            if (webOpenAppLinkDatas == null) webOpenAppLinkDatas = "";
        } 
    }

    /**
     * Creates the draggable exit button once, caches it in actionButton, and on every call makes
     * it visible, brings it to the front and moves it back to the top-left corner.
     */
    public void createNativeButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Later calls reuse the cached button, so it is added to mFrameLayout at most
                // once.
                if(AppActivity.this.actionButton == null){
                    Button actionButton = new DragActionButton(AppActivity.this);// 按钮是后创建的会在最前面，并且可见
                    Drawable background;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        background = getResources().getDrawable(R.drawable.exit_action, AppActivity.this.getTheme());
                    } else {
                        background = getResources().getDrawable(R.drawable.exit_action);
                    }
                    actionButton.setBackground(background);

                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    param.gravity = Gravity.LEFT | Gravity.TOP;
                    // Size is 130 by 130 raw pixels, so its physical size varies with screen
                    // density.
                    param.width = 130;
                    param.height = 130;
                    actionButton.setLayoutParams(param);

                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click is queued on the GL surface thread because the native Lua
                            // call must run where the engine lives.
                            currInstance.getGLSurfaceView().queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    callLuaFunction("NativeButtonClick", "BUTTON_EXIT");
                                }
                            });

                        }
                    });
                    mFrameLayout.addView(actionButton);

                    AppActivity.this.actionButton = actionButton;
                }

                AppActivity.this.actionButton.setVisibility(View.VISIBLE);// 设置可见
                AppActivity.this.actionButton.bringToFront();// 设置在最上面
                AppActivity.this.actionButton.setX(0.0f);
                AppActivity.this.actionButton.setY(0.0f);
            }
        });
    }

    public void hideNativeButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(AppActivity.this.actionButton != null)
                {
                    // INVISIBLE keeps the view in the layout, so createNativeButton can show it
                    // again without re-adding it.
                    AppActivity.this.actionButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
    
    /**
     * Shows an alert whose buttons report DIALOG_ACTION_OK or DIALOG_ACTION_CANCEL to Lua's
     * NativeDialogAction on the GL thread.
     */
    public void showNativeDialog(String tileStr, String contentStr, String okStr, String cancelStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String okString = okStr;
                String cancelString = cancelStr;
                // A blank OK label falls back to the default 确定; a blank cancel label drops the
                // negative button entirely, as the check below shows.
                if(okString.trim().length() == 0)
                    okString = "确定";

                AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getContext());
                builder.setTitle(tileStr);
                builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currInstance.getGLSurfaceView().queueEvent(new Runnable() { 
                            @Override
                            public void run() {
                                callLuaFunction("NativeDialogAction", "DIALOG_ACTION_OK");
                            }
                        });
                    }
                });
                if(cancelString.trim().length() != 0)
                {
                    builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            currInstance.getGLSurfaceView().queueEvent(new Runnable() { 
                                @Override
                                public void run() {
                                    callLuaFunction("NativeDialogAction", "DIALOG_ACTION_CANCEL");
                                }
                            });
                        }
                    });
                }

                builder.setMessage(contentStr);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
   }

    /**
     * Treats only Wi-Fi, and Ethernet where the platform exposes that constant, as connected;
     * mobile data and no network both give false.
     */
    private boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            List<Integer> networkTypes = new ArrayList<>();
            networkTypes.add(ConnectivityManager.TYPE_WIFI);
            try {
                // TYPE_ETHERNET is looked up by reflection; if the field is missing, the list
                // stays Wi-Fi only.
                Field f = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET");
                int ethernetType = f.getInt(null);
                networkTypes.add(ethernetType);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            if (activeNetwork != null && networkTypes.contains(activeNetwork.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the sticky battery broadcast without registering a real receiver and returns
     * level/scale as a fraction, e.g. level 57 and scale 100 give 0.570000.
     */
    public static String getBatteryLevel() {
        Intent batteryIntent =
                currInstance.getApplication().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // A scale default of 1 avoids division by zero when the extra is absent.
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
        return String.format(Locale.US, "%f", (float) level / scale);
    }

    /**
     * Native bridge that invokes a named global Lua function with one string argument.
     */
    private native static String callLuaFunction(String func, String parameter); 

    public String  getHostIpAddress() {
        WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        return ((ip >> 0 ) & 0xFF) + "." +((ip >> 8 ) & 0xFF) + "." +((ip >> 16 ) & 0xFF) + "." +((ip >> 24 ) & 0xFF );
    }

    public static String getLocalIpAddress() {
        return hostIPAdress;
    }

    public static void registerNetworkChangeCallback(final int callback) {
        // Stores the Lua handle in a static field on the receiver class registered during init.
        NetworkConnectChangedReceiver.st_changeCallLuaHandler = callback;
    }

    /**
     * Replaces the primary clip with a plain-text clip labeled text; mClipboardManager must
     * already be set by init.
     */
    public static void setClipboardText(final String txt) {  
        ClipData clip = ClipData.newPlainText("text", txt);
        Log.d(TAG, "setClipboardText: " + clip.toString());
        Log.d(TAG, "setClipboardText Txt: " + txt);
        mClipboardManager.setPrimaryClip(clip);
    }

    /**
     * Returns the first clip item's text, or empty when there is no clip or any step throws, for
     * example a first item whose getText is null.
     */
    public static String getClipboardText() { 
        try {
            ClipData clip = mClipboardManager.getPrimaryClip();
            if (null == clip) {
                return "";
            }

            return clip.getItemAt(0).getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
        
    }

    /**
     * 获取版本名称
     * @return
     */
    private String getVersionName() throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        return packInfo.versionName;
    }
    /**
     * Posts to Lua only when a positive handle has been stored; a zero handle makes the call a
     * no-op.
     */
    private static void ZZSDKLuaCallback(final String finalResultJsonStr) {
        currInstance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (ZZSDKLuaHandler > 0) {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(ZZSDKLuaHandler, finalResultJsonStr);
                }
            }
        });
    }

    /**
     * Opens a content picker for any image type and saves the Lua handle; the result arrives in
     * onActivityResult under CHOOSE_PHOTO.
     */
    public static void launchCamera(final int callback) {
        selectPhoto_luaCallback = callback;

        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);  
        gallery.setType("image/*"); 
        gallery.setAction(Intent.ACTION_GET_CONTENT);  
        currInstance.startActivityForResult(gallery, CHOOSE_PHOTO);  
    }

    // Whether the X5 core is the web core in use, as the X5 SDK answers it.
    public boolean isX5Core() {
        return QbSdk.isX5Core();
    }

    // Request 10000 hands the picked file's uri here; no web view waits for it.
    private void setUploadFileUrl(Uri uri) {
        Log.d(TAG, "setUploadFileUrl: " + uri);
    }

    /**
     * Delegates to isX5Core and logs the answer before returning it.
     */
    public static boolean isWebViewUpgraded()
    {
        Log.d("isWebViewUpgraded","isWebViewUpgraded: " + currInstance.isX5Core());
        return currInstance.isX5Core();
    }

    /**
     * Opens this app's system details page; on return, onActivityResult calls the saved handle
     * once with an empty string.
     */
    public static void launchDetailsSettingActivity(final int callback)
    {
        permissionsetting_luaCallback = callback;

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", currInstance.getPackageName(), null);
        intent.setData(uri);
        currInstance.startActivityForResult(intent, APP_PERMISSION_SETTING_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        switch (requestCode) {  
        // Only a successful pick is handled, and the decoded bitmap is saved to one fixed file
        // name, so each new pick overwrites the previous image.
        case CHOOSE_PHOTO: 
            if(resultCode == RESULT_OK) {  
                Bitmap bitmap = null;  
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
                    bitmap = ImgUtil.handleImageOnKitKat(this, data);  
                } else {  
                    bitmap = ImgUtil.handleImageBeforeKitKat(this, data);  
                }
                // Returns an empty path if the file cannot be opened, and Lua receives that value.
                final String fullName = saveMyBitmap("zzGame_selectPhotoFileName", bitmap);

                currInstance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The handle is not released, so later picks reuse the same Lua function.
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(selectPhoto_luaCallback, fullName);
                    }
                });
            }  
            break;  
        case APP_PERMISSION_SETTING_ACTIVITY:
            // The callback is cleared after one use so a later return from settings does not fire
            // it again. Lua runs on the GL thread, so the call goes there.
            if (permissionsetting_luaCallback != 0) {
                final int callback = permissionsetting_luaCallback;
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, "");
                    }
                });
                permissionsetting_luaCallback = 0;
            }
            break;
        // Request code 10000 is matched only here; the picked URI is logged and not forwarded.
        case 10000:
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();//获取图片的路径
                setUploadFileUrl(uri);
            }  
            break;
        default:  
            break;  
        }  
    }

    /**
     * Writes the bitmap as PNG to a fixed path under /sdcard; the quality value has no effect on
     * PNG, which is lossless.
     */
    private String saveMyBitmap(String bitName, Bitmap bitmap) {
        String fullName = String.format("/sdcard/%s.png", bitName);
        File f = new File(fullName);
        try {
            // Failures here are ignored because the FileOutputStream below creates the file anyway
            // and reports its own failure.
            f.createNewFile();
        } catch (IOException e) {
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Nothing was saved: Lua gets an empty path.
            return "";
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        // Flush and close failures are only logged, and the path is returned even if the data may
        // be incomplete.
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fullName;
    }

    /**
     * Accepts exactly landscape or portrait; any other string changes nothing, and a request for
     * the current orientation type is skipped.
     */
    public static void changedActivityOrientation(final String tp){
        if(tp.equals("landscape") && currInstance.orientationType != 1){
            currInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            currInstance.orientationType = 1;
        }

        if(tp.equals("portrait") && currInstance.orientationType != 2){
            currInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            currInstance.orientationType = 2;
        }
    }

    public static int getActivityOrientation(){
        return currInstance.orientationType;
    }

    public String getSource() {
        // Returns a fixed source string constant.
        return "100027";
    }

    /**
     * Launches the given package's main activity; when that fails, for example because no launch
     * intent exists and the null intent makes startActivity throw, it opens the fallback URI with
     * ACTION_VIEW instead.
     */
    public static void zzStartAppActivity(final String packageName, final String uri) {
        try {
            PackageManager manager = currInstance.getPackageManager();
            Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
            currInstance.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(uri);
            intent.setData(content_url);
            currInstance.startActivity(intent);
        }
    }

    /**
     * Releases the Lua handle at once without calling it back, so the caller gets its result only
     * as a toast.
     */
    public static void saveImageToOSPhotos(final String strImage, final int pLuaHandler) {
        int permissionCheck = 0;
         
        currInstance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.releaseLuaFunction(pLuaHandler);
            }
        });

        String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Android 6.0申请权限
        permissionCheck = ContextCompat.checkSelfPermission(currInstance, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The request is asynchronous and is not awaited; decoding and saving below continue
            // at once, even before the user answers.
            ActivityCompat.requestPermissions(currInstance, permissions, 1);
        }

        Bitmap newBitmap = BitmapFactory.decodeFile(strImage);
        if (newBitmap == null) {
            currInstance.showToast("保存失败！");
            return;
        }
 
        int maxWidth = 1280;
        int maxHeight = 720; 
         
        // Always scales to exactly 1280 by 720, stretching images with another aspect ratio.
        Bitmap lastNewBitmap = Bitmap.createScaledBitmap(newBitmap, maxWidth, maxHeight, true);

        // Names the file with a 14-digit local timestamp, so two saves in the same second use the
        // same name.
        String strFileDateName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        boolean saved = AppUtils.saveBitmap(lastNewBitmap, strFileDateName + ".JPEG");

        currInstance.showToast(saved ? "保存成功！" : "保存失败！");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume calls init, but the is_init_sdk guard makes only the first call do work.
        initPermissionsAndOtherInfoSdk();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("AppActivity","onDestroy()," + _appDestoryLuaCallbackHandler);
        // Posts the destroy callback to the GL thread before super.onDestroy; with no handle set,
        // it calls handle 0.
        currInstance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                        AppActivity._appDestoryLuaCallbackHandler, "");
            }
        });
        // Unregisters only when init ran, because that is the only place the receiver gets
        // registered.
        if (is_init_sdk) {
            unregisterReceiver(mNetworkChangedReceiver);
        }
        super.onDestroy();

        if(BaiduSDK.baiduSdkInstance != null)
            BaiduSDK.baiduSdkInstance.onDestroy();
    }

    /**
     * Returns the stored mini-program extra, or empty when none is held.
     */
    static public String getMiniprogramExtInfo() {
        Log.d("AppActivity","getMiniprogramExtInfo()");
        if(currInstance.extInfo != null && currInstance.extInfo != "") {
            Log.d("AppActivity","getMiniprogramExtInfo()->["+currInstance.extInfo+"]");
            return currInstance.extInfo;
        }
        return "";
    }

    /**
     * Resets the stored extra to empty; the argument is not read.
     */
    static public void setMiniprogramExtInfo(String extInfo) {
        if(currInstance.extInfo != null)
        {
            currInstance.extInfo = "";
        }
    } 


    /**
     * Native queries: orientation and debug flags read by init, and the debug stack text attached
     * to crash reports.
     */
    private native static boolean nativeIsLandScape();

    private native static boolean nativeIsDebug();

    private native static String getDebugStackInfo();

    public static String getWxAppID() {
        return WechatSDK.APP_ID;
    }

    public static void showNativeActionButton() {
        // Static wrappers for Lua that forward to the current instance's UI-thread methods.
        currInstance.createNativeButton();
    }

    public static void hideNativeActionButton() {
        currInstance.hideNativeButton();
    }

    public static void showNativeActionDialog(String tileStr, String contentStr, String okStr, String cancelStr) {
        currInstance.showNativeDialog(tileStr, contentStr, okStr, cancelStr);
    }

    public static String getClientHardwareInfo() {
        return "";
    }

    /**
     * Lua reads the last link query here and calls clearWebOpenAppLinkDatas so it is handled once.
     */
    public static String getWebOpenAppLinkDatas() {
        return webOpenAppLinkDatas;
    }

    public static void clearWebOpenAppLinkDatas() {
        webOpenAppLinkDatas = "";
    }

    public static String getBuildVersion() {

        // Reads a string resource and turns a null into empty so Lua always gets a string.
        String build_version = currInstance.getString(R.string.Build_version);
        if (build_version == null) build_version = "";
        return build_version;
    }

    /**
     * Must be called after init, because init resets this handle to 0.
     */
    public static void setAppDestoryLuaCallbackHandler(final int luahandler) {
        _appDestoryLuaCallbackHandler = luahandler;
    }

    public static void initZZSDK(final String gameid, final String userId, final String gameversion, final String isTestHost, final int pLuaHandler) {
    }

    public static void ZZSDKStartReport(final String gameid, final String userId, final String param) {
    }

    // 监听屏幕方向变化
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A change in smallest width relative to the launch configuration restarts the app; a pure
        // rotation keeps the same smallest width and does not.
        super.onConfigurationChanged(newConfig);
        //当屏幕方向变化时，若尺寸有变化则重启activity，否则不重启activity。
        if (newConfig.smallestScreenWidthDp != oldConfig.smallestScreenWidthDp) {
            restart();
        }
    }

    /**
     * Finishes, starts the launcher activity with CLEAR_TOP, then kills this process; the launch
     * is requested before the kill, so the new start is already queued.
     */
    public void restart() {
        finish();
        Intent localIntent = this.getBaseContext().getPackageManager().getLaunchIntentForPackage(this.getBaseContext().getPackageName());
        localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(localIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
