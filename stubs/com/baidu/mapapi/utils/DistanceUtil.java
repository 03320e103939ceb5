/*
 * Stand-in for the Baidu map SDK's distance helper (no Baidu artifact is served here): the platform's
 * own distance on the earth's ellipsoid, in metres.
 */
package com.baidu.mapapi.utils;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;

public class DistanceUtil {
    public static double getDistance(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
