/*
 * Wraps the system LocationManager in a lazily built singleton and reads the last known position.
 * getLatitudeAndLongitude picks GPS if it is enabled, else the network provider. If no provider or
 * no fix is available, it opens the system location settings and returns "". Without either
 * location permission it returns "0.0,0.0"; otherwise it returns "longitude,latitude".
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.List;
import java.util.Locale;

public class LocationUtils {
		private LocationManager _locationManager;
		private int _luaCallback;

		private static LocationUtils st_instance = null;
		protected void init()
		{
			// The first getInstance call needs AppActivity.currInstance to be set, or the lookup
			// fails.
			_locationManager = (LocationManager) AppActivity.currInstance.getSystemService(Context.LOCATION_SERVICE);
			_luaCallback = 0;
		}
		public static LocationUtils getInstance()
		{
			if(null == st_instance) {
				st_instance = new LocationUtils();
				st_instance.init();
			}
			return st_instance;
		}
		public static boolean checkGPSIsOpen() {
			return getInstance()._locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
}
        // 跳转到系统定位设置页
        public static final void openGPS(Context context) {
            Intent GPSIntent = new Intent();
            GPSIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(GPSIntent);
        }
		public static String getLatitudeAndLongitude(){
			
			LocationUtils instance = getInstance();
			
			// Opening the settings page does not stop the lookup; the code goes on with whatever
			// providers are enabled now.
			if (!checkGPSIsOpen()) {
				// 跳转到系统定位设置页
				openGPS(AppActivity.currInstance);				
			}
			
			// getProviders(true) lists only enabled providers, so GPS is chosen only when switched
			// on.
			List<String> providers = instance._locationManager.getProviders(true);
			String locationProvider;
			if (providers.contains(LocationManager.GPS_PROVIDER)) {			  
			  locationProvider = LocationManager.GPS_PROVIDER;
			} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			  locationProvider = LocationManager.NETWORK_PROVIDER;
			} else {
			  // 没有可用的位置提供器时，跳转到定位设置页
			  openGPS(AppActivity.currInstance);
			  return "";
			}
			
			if (ActivityCompat.checkSelfPermission(AppActivity.currInstance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(AppActivity.currInstance, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
			{
				Log.d("locationUnits","checkSelfPermission is false, not enough permission");
				return "0.0,0.0";
			}

			Location location = instance._locationManager.getLastKnownLocation(locationProvider);
			// Falls back to the network fix even if the network provider was not in the enabled
			// list.
			if (location == null) {
				//获取网络定位信息
				location = instance._locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
				
				if(location == null){
					openGPS(AppActivity.currInstance);
					return "";
				}
			}

			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
		    
		    // Longitude comes first despite the method name: latitude 31.2 and longitude 121.5
		    // give "121.500000,31.200000", and Locale.US keeps the decimal point a dot.
		    String result = String.format(Locale.US, "%f,%f", longitude,latitude);	
		    Log.d("locationUnits", "getLatitudeAndLongitude:" + result);
		    return result;
		}
}
