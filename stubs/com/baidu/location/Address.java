/*
 * Stand-in for the Baidu location SDK's address (no Baidu artifact is served here): the parts of the
 * platform geocoder's answer that callers read.
 */
package com.baidu.location;

public class Address {
    public final String address;
    public final String province;
    public final String city;
    public final String district;
    public final String street;

    public Address(android.location.Address place) {
        address = place == null ? null : place.getAddressLine(0);
        province = place == null ? null : place.getAdminArea();
        city = place == null ? null : place.getLocality();
        district = place == null ? null : place.getSubLocality();
        street = place == null ? null : place.getThoroughfare();
    }
}
