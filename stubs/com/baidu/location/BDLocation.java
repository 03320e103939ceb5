/*
 * Stand-in for the Baidu location SDK's fix (no Baidu artifact is served here): a platform fix with
 * its geocoded address, or a failed one with no position or address.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private final Location fix;
    private final Address address;
    private final int locType;

    public BDLocation(Location fix, Address address) {
        this.fix = fix;
        this.address = address;
        locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
    }

    // A failed fix of the given type.
    public BDLocation(int locType) {
        fix = new Location("");
        address = new Address(null);
        this.locType = locType;
    }

    public int getLocType() {
        return locType;
    }

    /**
     * Platform (WGS84) value, unlike Baidu, which converts to the option's coordinate type.
     */
    public double getLatitude() {
        return fix.getLatitude();
    }

    public double getLongitude() {
        return fix.getLongitude();
    }

    public float getRadius() {
        return fix.getAccuracy();
    }

    public Address getAddress() {
        return address;
    }

    public String getAddrStr() {
        return address.address;
    }

    public String getProvince() {
        return address.province;
    }

    public String getCity() {
        return address.city;
    }
}
