/*
 * Bridges Lua to the AMap location client: Lua calls StartLocation with a function handle, the
 * request runs on the UI thread, and the listener's result goes back to that handle on the GL
 * thread as a JSON string. One instance, held in the static amapSdkInstance, owns the client. The
 * static _isInit gates both the lazy setup and the purpose and mode setters, and onDestroy clears
 * both. A successful fix stores latitude and longitude in fields that start at the sentinel
 * IVALID_LOCATION, and GetDistance measures from them. The option asks for one fix per start, so
 * each StartLocation after setup triggers one new fix.
 */
package org.cocos2dx.sdk;

import android.app.AppOpsManager;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.location.AMapLocationClientOption.AMapLocationPurpose;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppUtils;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AmapSDK {
    /**
     * Used by every static method. StartLocation refills it from AppActivity.currInstance when it
     * is null, and results are posted to its GL thread.
     */
    public static AppActivity appActivityInstance;
    public static String TAG = "AmapSDK";

    public static AmapSDK amapSdkInstance = null;
    /**
     * Holds the Lua function handle from the latest StartLocation. The callback reads it when it
     * runs, so if a new call lands before a result arrives, only the newest handle is called.
     */
    public static int amapGetLocationLuaHandler;
    public AMapLocationClient mLocationClient = null;
    public AMapLocationListener mLocationListener = null;
    AMapLocationClientOption mLocationOption = null;
    private static boolean _isInit = false;
    /**
     * 255 lies outside the latitude range of ±90 and the longitude range of ±180, so it marks "no
     * fix yet". Both coordinate fields start at it, and IsValidLocation tests against it.
     */
    public final double IVALID_LOCATION = 255;
    private double _dwLatiude = IVALID_LOCATION;
    private double _dwLongitude = IVALID_LOCATION;

    public AmapSDK() {
        appActivityInstance = AppActivity.currInstance;
        amapSdkInstance = this;
    }

    /**
     * Runs once until onDestroy because _isInit is static; a second instance created before then
     * never calls init, so its client fields stay null.
     */
    private void init() throws Exception {
        if (_isInit) {
            return;
        }
        mLocationOption = new AMapLocationClientOption();
        ///签到场景：搜索周边、签到请调用类似于以下方式：
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置仅定位一次。默认为false
        mLocationOption.setOnceLocation(true);
        //设置是否强制刷新WIFI，默认为true，强制刷新。
        mLocationOption.setOnceLocationLatest(true);
        //设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(true);

        // With caching off, a start does not report a stored earlier position.
        mLocationOption.setLocationCacheEnable(false);
        // 设置隐私合规标记
        AMapLocationClient.updatePrivacyShow(appActivityInstance.getApplicationContext(), true, true);
        // Both privacy flags are set before the client is constructed below. That constructor may
        // throw, and init passes the exception on to StartLocation.
        AMapLocationClient.updatePrivacyAgree(appActivityInstance.getApplicationContext(), true);

        mLocationClient = new AMapLocationClient(appActivityInstance.getApplicationContext());
        // On the else branch _isInit stays false, so the next StartLocation calls init again.
        if (mLocationClient != null) {
            mLocationListener = new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // A null result is dropped, so Lua gets no answer for that request.
                    if (aMapLocation != null) {
                        //定位成功回调信息，设置相关消息
                        if (aMapLocation.getErrorCode() == 0) {
                            // Coordinates change only on success. After a failure the previous fix
                            // stays, so GetDistance can still measure from an older position.
                            _dwLatiude = aMapLocation.getLatitude();//获取纬度
                            _dwLongitude = aMapLocation.getLongitude();//获取经度

                            String province = aMapLocation.getProvince();
                            String city = aMapLocation.getCity();
                            String district = aMapLocation.getDistrict();
                            String street = aMapLocation.getStreet();
                            String streetNum = aMapLocation.getStreetNum();

                            // The street name is passed as the fourth argument and becomes the
                            // JSON "street" key.
                            onGetReverseGeoCodeResult(province, city, district, street);
                        } else {
                            //定位失败记录错误信息
                            Log.e("AmapError", "location Error, ErrCode:"
                                    + aMapLocation.getErrorCode() + ", errInfo:"
                                    + aMapLocation.getErrorInfo());
                            // On failure Lua gets only the ok flag, with no coordinates or error
                            // code.
                            amapGetLocaltionCallback("{\"ok\":false}");
                        }
                    }
                }
            };

            mLocationClient.setLocationListener(mLocationListener);

            mLocationClient.setLocationOption(mLocationOption);
            // Stopping before starting makes a client that is already running restart with this
            // option.
            mLocationClient.stopLocation();
            mLocationClient.startLocation();

            Log.d(TAG, "AmapSDK初始化完成");
            // Set only after the client has started, so a throw earlier in init leaves setup to be
            // retried on the next StartLocation.
            _isInit = true;
        } else {
            Log.d(TAG, "AmapSDK初始化失败");
        }
    }

    /**
     * Destroys the client and clears the static instance and _isInit, so the next StartLocation
     * creates and initializes a new one.
     */
    public void onDestroy() {
        if (amapSdkInstance != null) {
            stopLocation();
            if (amapSdkInstance.mLocationClient != null) {
                amapSdkInstance.mLocationClient.onDestroy();
            }
            amapSdkInstance = null;
            _isInit = false;
        }
    }

    public static void stopLocation() {
        if (null != amapSdkInstance && null != amapSdkInstance.mLocationClient) {
            amapSdkInstance.mLocationClient.stopLocation();
        }
    }

    /**
     * A pair is rejected if either coordinate is within 0.0001 of the sentinel. For example,
     * (39.9, 255.0) is invalid and (39.9, 116.4) is valid.
     */
    protected boolean IsValidLocation(double dwLatitude, double dwLongitude) {
        if (Math.abs(dwLatitude - IVALID_LOCATION) <= 0.0001
                || Math.abs(dwLongitude - IVALID_LOCATION) <= 0.0001) {
            return false;
        }
        return true;
    }


    // 返回true时不发起定位
    private static Boolean checkLocationPermission() {
        // 没有打开定位开关，不查询location权限
        if (!AppUtils.isLocServiceEnable(appActivityInstance)) {
            return true;
        }

        // If either op check reports MODE_IGNORED, the request is skipped. Any other mode lets it
        // go ahead.
        int gpsLocationRet = AppUtils.checkOp(appActivityInstance, 2, AppOpsManager.OPSTR_FINE_LOCATION);
        int networkLocationRet = AppUtils.checkOp(appActivityInstance, 1, AppOpsManager.OPSTR_FINE_LOCATION);

        if (AppOpsManager.MODE_IGNORED == gpsLocationRet || AppOpsManager.MODE_IGNORED == networkLocationRet) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Stores the handle, then on the UI thread either builds and initializes the instance, whose
     * init starts the first fix, or restarts the existing client for another single fix. When the
     * permission check returns true, the handle is never called or released.
     */
    public static void StartLocation(final int pLuaHandler) {
        amapGetLocationLuaHandler = pLuaHandler;

        if (appActivityInstance == null) {
            appActivityInstance = AppActivity.currInstance;
        }
        appActivityInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkLocationPermission()) {
                    return;
                }
                if (!_isInit) {
                    try {
                        // The constructor assigns itself to amapSdkInstance.
                        if (amapSdkInstance == null) {
                            new AmapSDK();
                        }
                        amapSdkInstance.init();

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The wrapped exception propagates out of run on the UI thread.
                        throw new RuntimeException(e);
                    }
                    // init has already started the client, so no second start is needed.
                    return;
                } else {
                    amapSdkInstance.mLocationClient.startLocation();
                }
            }
        });
    }

    /**
     * Returns -1 when there is no fix or the target is the sentinel, and otherwise the distance
     * from the last fix in whole metres, truncated.
     */
    public static int GetDistance(final float dwLatitude, final float dwLongitude) {
        // Reads amapSdkInstance without a null check, so it must be called after StartLocation has
        // created the instance.
        if (!amapSdkInstance.IsValidLocation(amapSdkInstance._dwLatiude, amapSdkInstance._dwLongitude)) {
            return -1;
        }

        if (!amapSdkInstance.IsValidLocation(dwLatitude, dwLongitude)) {
            return -1;
        }

        return (int) CoordinateConverter.calculateLineDistance(
                new DPoint(amapSdkInstance._dwLatiude, amapSdkInstance._dwLongitude), new DPoint(dwLatitude, dwLongitude));
    }

    /**
     * Called from the listener only after a successful fix, so the fields it reads hold the
     * coordinates just stored.
     */
    public void onGetReverseGeoCodeResult(String province, String city, String district, String address) {

        JSONObject location_json = new JSONObject();

        try {
            location_json.put("ok", true);
            location_json.put("dwLatiude", _dwLatiude);
            location_json.put("dwLongitude", _dwLongitude);
            location_json.put("province", province);
            location_json.put("city", city);
            location_json.put("district", district);
            location_json.put("street", address);

            // A fix carries ok=true; a failed one reaches Lua as {"ok":false} from the listener.
            amapGetLocaltionCallback(location_json.toString());


        } catch (JSONException e) {
            // On a JSON error nothing reaches Lua and the handle is not released.
            e.printStackTrace();
        }
    }

    private static void amapGetLocaltionCallback(final String finalResultJsonStr) {
        // The Lua call is posted to the GL thread rather than made on the listener's thread.
        appActivityInstance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "amapGetLocaltionCallback: " + finalResultJsonStr);
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(amapGetLocationLuaHandler, finalResultJsonStr);
                // Each handle is released after this one call, so Lua must pass a new one with
                // every StartLocation.
                Cocos2dxLuaJavaBridge.releaseLuaFunction(amapGetLocationLuaHandler);
            }
        });
    }

    /*
     * 设置定位场景
     * 0：签到
     * 1：出行
     * 2：运动
     * 默认为0
     * */
    private static void setLocationPurpose(final int type) {
        // Ignored before init, because the option and client exist only after it.
        if (!_isInit) {
            return;
        }

        // A type other than 0, 1 or 2 keeps SignIn; for example, 5 maps to SignIn.
        AMapLocationPurpose locationPurpose = AMapLocationPurpose.SignIn;
        if (type == 0) {
            locationPurpose = AMapLocationPurpose.SignIn;
        } else if (1 == type) {
            locationPurpose = AMapLocationPurpose.Transport;
        } else if (2 == type) {
            locationPurpose = AMapLocationPurpose.Sport;
        }

        amapSdkInstance.mLocationOption.setLocationPurpose(locationPurpose);
        amapSdkInstance.mLocationClient.setLocationOption(amapSdkInstance.mLocationOption);
        // The restart applies the new purpose. With once-location on, it starts a new fix whose
        // result goes to the current Lua handle.
        amapSdkInstance.mLocationClient.stopLocation();
        amapSdkInstance.mLocationClient.startLocation();
    }

    /*
     *设置定位模式
     * 0:Battery_Saving
     * 1:Device_Sensors
     * 2:Hight_Accuracy
     * 默认2:Hight_Accuracy
     */
    private static void setLocationMode(final int type) {
        if (!_isInit) {
            return;
        }

        // A type other than 0, 1 or 2 keeps Hight_Accuracy; for example, -1 maps to
        // Hight_Accuracy.
        AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
        if (type == 0) {
            locationMode = AMapLocationMode.Battery_Saving;
        } else if (1 == type) {
            locationMode = AMapLocationMode.Device_Sensors;
        } else if (2 == type) {
            locationMode = AMapLocationMode.Hight_Accuracy;
        }

        amapSdkInstance.mLocationOption.setLocationMode(locationMode);
        amapSdkInstance.mLocationClient.setLocationOption(amapSdkInstance.mLocationOption);
        amapSdkInstance.mLocationClient.stopLocation();
        // Restarts so the new mode takes effect, with the fix again reported to the current Lua
        // handle.
        amapSdkInstance.mLocationClient.startLocation();
    }


}
