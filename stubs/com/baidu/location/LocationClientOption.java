/*
 * Stand-in for the Baidu location SDK's options (no Baidu artifact is served here). LocationClient
 * follows the scan span, GPS use and address need; fixes stay in the platform's coordinates, so the
 * mode, coordinate type and notify settings only take the caller's word.
 */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    int scanSpan = 0;
    boolean openGps = false;
    boolean isNeedAddress = false;

    public void setScanSpan(int span) {
        scanSpan = span;
    }

    public void setOpenGps(boolean open) {
        openGps = open;
    }

    public void setIsNeedAddress(boolean need) {
        isNeedAddress = need;
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String type) {
    }

    public void setIsNeedLocationDescribe(boolean need) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void setOpenAutoNotifyMode() {
    }
}
