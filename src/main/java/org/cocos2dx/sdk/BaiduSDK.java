/*
 * Bridges Lua to the Baidu location client. StartLocation records a Lua function handle and, on
 * the UI thread, either runs init, which configures a repeating scan and re-enters StartLocation,
 * or starts the existing client. MyLocationListener writes each result into the coordinate fields,
 * which hold the sentinel IVALID_LOCATION unless the result is a fix. It stops the client on a
 * valid fix and forwards a JSON string with an ok flag. baiduGetLocaltionCallback posts that
 * string to the GL thread, calls the handle once and clears it to zero. The static
 * baiduSdkInstance and _isInit are shared by all static methods and reset by onDestroy.
 */
package org.cocos2dx.sdk;

import android.app.AppOpsManager;
import android.util.Log;

import com.baidu.location.Address;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppUtils;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduSDK {

    public static AppActivity appActivityInstance;
    public static BaiduSDK baiduSdkInstance = null;
    /**
     * Zero means no pending Lua call. StartLocation sets it, and the callback clears it after one
     * use.
     */
    public static int baiduGetLocationLuaHandler;
    private LocationClient mLocClient = null;
    private BDAbstractLocationListener myListener;
    private static boolean _isInit = false;
    /**
     * 255 is outside both coordinate ranges, so it marks a missing fix. IsValidLocation and the ok
     * flag are derived from it.
     */
    public final double IVALID_LOCATION = 255;
    private double _dwLatiude = IVALID_LOCATION;
    private double _dwLongitude = IVALID_LOCATION;

    public BaiduSDK() {
        appActivityInstance = AppActivity.currInstance;
        baiduSdkInstance = this;
    }

    private void init() {
        Log.d("BaiduSDK", "BaiduSDK.init begin");

        try{
            // Privacy consent is given before the client is constructed on the next line.
            LocationClient.setAgreePrivacy(true);
            mLocClient = new LocationClient(appActivityInstance);
            if(mLocClient == null){
                Log.d("BaiduSDK", "BaiduSDK.init LocationClient failed");
                return;
            }
            myListener = new MyLocationListener();
            //注册监听函数
            mLocClient.registerLocationListener(myListener);
            // This first option scans every 5000 ms in battery-saving mode with bd09ll
            // coordinates. The StartLocation pass that init triggers replaces it with a 1000 ms
            // GPS option before starting.
            LocationClientOption option = new LocationClientOption();
            //可选，设置定位模式，默认高精度
            //LocationMode.Hight_Accuracy：高精度；
            //LocationMode.Battery_Saving：低功耗；
            //LocationMode.Device_Sensors：仅使用设备；
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
            //可选，设置返回经纬度坐标类型，默认gcj02
            //gcj02：国测局坐标；
            //bd09ll：百度经纬度坐标；
            //bd09：百度墨卡托坐标；
            //海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
            option.setCoorType("bd09ll");
            //可选，设置发起定位请求的间隔，int类型，单位ms
            //如果设置为0，则代表单次定位，即仅定位一次，默认为0
            //如果设置非0，需设置1000ms以上才有效
            option.setScanSpan(5000);
            //可选，设置是否需要地址信息
            option.setIsNeedAddress(true);
            option.setIsNeedLocationDescribe(true);

            option.setIgnoreKillProcess(true);
            //可选，设置是否需要位置语义化结果
            option.setIsNeedLocationDescribe(true);
            //可选，开启自动回调定位结果模式
            option.setOpenAutoNotifyMode();
            mLocClient.setLocOption(option);
        }catch(Exception e){
            // An exception is only logged; _isInit is still set below and StartLocation still
            // runs.
            e.printStackTrace();
        }
        Log.d("BaiDu", "BaiduSDK初始化完成");
        _isInit = true;

        // _isInit is now true, so this re-entry posts a second UI task that takes the else branch.
        // Because the client is not started yet, that branch applies the 1000 ms option, requests
        // a fix and starts scanning.
        StartLocation(baiduGetLocationLuaHandler);
    }

    /**
     * Stops the client and clears the shared instance and _isInit, so the next StartLocation
     * creates and initializes a new instance.
     */
    public void onDestroy() {
        if (baiduSdkInstance != null) {
            stopLocation();
            baiduSdkInstance = null;
            _isInit = false;
        }
    }

    public static void stopLocation() {
        if (null != baiduSdkInstance && null != baiduSdkInstance.mLocClient) {
            baiduSdkInstance.mLocClient.stop();
        }
    }

    /**
     * As an inner class, it reads and writes the enclosing instance's coordinate fields and
     * client.
     */
    public class MyLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // A null result and a result of type 167 are both ignored, and neither reaches Lua.
            if (location == null || 167 == location.getLocType()) {
                return;
            }

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            float radius = location.getRadius();
            int errCode = location.getLocType();
            // District and street come from this Address object, while province and city are read
            // from the location itself.
            Address address = location.getAddress();
            String addressStr = location.getAddrStr();
            String province = location.getProvince();
            String city = location.getCity();

            // Only a GPS, offline or network result is a fix. A failed one keeps the sentinel, so
            // it reaches Lua as ok false and the scan goes on.
            boolean located = errCode == BDLocation.TypeGpsLocation || errCode == BDLocation.TypeOffLineLocation
                    || errCode == BDLocation.TypeNetWorkLocation;
            _dwLatiude = located ? latitude : IVALID_LOCATION;
            _dwLongitude = located ? longitude : IVALID_LOCATION;

            // Stops the repeating scan after the first usable fix; each request's handler gets the
            // first result that arrives.
            if (IsValidLocation(_dwLatiude, _dwLongitude)) {
                mLocClient.stop();
            }

            onGetReverseGeoCodeResult(province, city, address.district, address.street);
        }
    }

    /**
     * ok is derived from the fields, so a result that is not a fix is sent with ok false and both
     * coordinates at 255.
     */
    public void onGetReverseGeoCodeResult(String province, String city, String district, String address) {

        JSONObject location_json = new JSONObject();
        try {
            location_json.put("ok", IsValidLocation(_dwLatiude, _dwLongitude));
            location_json.put("dwLatiude", _dwLatiude);
            location_json.put("dwLongitude", _dwLongitude);
            location_json.put("province", province);
            location_json.put("city", city);
            location_json.put("district", district);
            location_json.put("street", address);
            baiduGetLocaltionCallback(location_json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The pair is invalid if either coordinate is within 0.0001 of 255. For example, (255.00005,
     * 116.4) is invalid and (39.9, 116.4) is valid.
     */
    protected boolean IsValidLocation(double dwLatitude, double dwLongitude)
    {
        if (Math.abs(dwLatitude - IVALID_LOCATION) <= 0.0001
                || Math.abs(dwLongitude - IVALID_LOCATION) <= 0.0001)
        {
            return false;
        }
        return true;
    }

    // 返回true时不发起定位
    private static Boolean checkLocationPermission()
    {
        // 没有打开定位开关，不查询location权限
        if(!AppUtils.isLocServiceEnable(appActivityInstance)) {
            return true;
        }

        // If either op check returns MODE_IGNORED, the request is skipped. Any other mode
        // continues to the location code.
        int gpsLocationRet = AppUtils.checkOp(
            appActivityInstance,
            2,
            AppOpsManager.OPSTR_FINE_LOCATION);
        int networkLocationRet = AppUtils.checkOp(
            appActivityInstance,
            1,
            AppOpsManager.OPSTR_FINE_LOCATION);

        if (AppOpsManager.MODE_IGNORED == gpsLocationRet || AppOpsManager.MODE_IGNORED == networkLocationRet) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Once set up, with the client stopped, this applies a 1000 ms GPS option, requests a fix and
     * starts scanning. If the client is already running, only the handle is replaced, and the next
     * scan result answers it.
     */
    public static void StartLocation(final int pLuaHandler) {
        baiduGetLocationLuaHandler = pLuaHandler;

        if (appActivityInstance == null) {
            appActivityInstance = AppActivity.currInstance;
        }
        appActivityInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (checkLocationPermission()) {
                    return;
                }

                // The constructor assigns baiduSdkInstance itself.
                if (!_isInit){
                    if (baiduSdkInstance == null)
                        new BaiduSDK();
                    // init ends by calling StartLocation again, so the client is started by that
                    // second pass, not here.
                    baiduSdkInstance.init();
                    return;
                } else {
                    // Rebuilds a missing client and re-registers the listener that init created.
                    if (baiduSdkInstance.mLocClient == null){
                        try{
                            baiduSdkInstance.mLocClient = new LocationClient(appActivityInstance);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        baiduSdkInstance.mLocClient.registerLocationListener(baiduSdkInstance.myListener);
                    }

                    // Skipped while a scan is running; the new handle then waits for that scan's
                    // next result.
                    if(!baiduSdkInstance.mLocClient.isStarted()){
                        LocationClientOption option = new LocationClientOption();
                        option.setOpenGps(true);//可选参数，true代表打开GPS；false代表不打开GPS，默认false
                        //可选参数，设置定位结果返回的坐标系类型
                        option.setCoorType("bd09ll");

                        //可选参数，设置发起定位请求的间隔，int类型，单位ms
                        //如果设置为0，则代表单次定位，即仅定位一次，默认为0
                        //如果设置非0，需设置1000ms以上才有效
                        option.setScanSpan(1000);

                        //可选参数，设置是否需要地址信息，默认不需要地址信息，即没有地址信息。
                        option.setIsNeedAddress(true);

                        // 需将配置好的LocationClientOption对象，通过setLocOption方法传递给LocationClient对象使用
                        baiduSdkInstance.mLocClient.setLocOption(option);

                        //请求一次定位
                        baiduSdkInstance.mLocClient.requestLocation();
                        //开始定位
                        baiduSdkInstance.mLocClient.start();
                    }

                    Log.d("BaiDu", "BaiduSDK.StartLocation完成");
                }
            }
        });
    }

    public static int GetDistance(final float dwLatitude, final float dwLongitude) {

        // Dereferences baiduSdkInstance directly, so it must only be called after StartLocation
        // has created it.
        if (!baiduSdkInstance.IsValidLocation(baiduSdkInstance._dwLatiude,baiduSdkInstance._dwLongitude))
        {
            return -1;
        }

        if (!baiduSdkInstance.IsValidLocation(dwLatitude,dwLongitude))
        {
            return -1;
        }

        LatLng latLng1 = new LatLng(baiduSdkInstance._dwLatiude, baiduSdkInstance._dwLongitude);
        LatLng latLng2 = new LatLng(dwLatitude, dwLongitude);
        Log.d("BaiDu","BaiduSDK.GetDistance: " + dwLatitude + ", " + dwLongitude + ", " + baiduSdkInstance._dwLatiude + ", " + baiduSdkInstance._dwLongitude);
        // The distance is in metres as a double, and the cast truncates it; for example, 1520.7
        // becomes 1520. Both checks above return -1 instead.
        double distance = DistanceUtil.getDistance(latLng1, latLng2);
        Log.d("BaiDu", "BaiduSDK.GetDistance: " + dwLatitude + ", " + dwLongitude + ", " + baiduSdkInstance._dwLatiude + ", " + baiduSdkInstance._dwLongitude + ", " + distance);
        return (int)distance;
    }


    /**
     * Every listener result comes through here, but only the first one after each StartLocation
     * finds a nonzero handle.
     */
    private static void baiduGetLocaltionCallback(final String finalResultJsonStr) {
        appActivityInstance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d("BaiDu", "baiduGetLocaltionCallback: " + finalResultJsonStr);
                // The handler is released after one call and cleared, so later repeated fixes reach
                // no released handle.
                if (baiduGetLocationLuaHandler == 0) {
                    return;
                }
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(baiduGetLocationLuaHandler, finalResultJsonStr);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(baiduGetLocationLuaHandler);
                baiduGetLocationLuaHandler = 0;
            }
        });
    }
}
