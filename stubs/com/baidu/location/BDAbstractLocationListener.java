/*
 * Stand-in for the Baidu location SDK's listener type (no Baidu artifact is served here).
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
