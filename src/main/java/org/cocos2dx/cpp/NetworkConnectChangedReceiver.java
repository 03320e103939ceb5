package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Sends the connection kind (wifi, mobile or none) to the Lua handler on every network broadcast. The
 * handler is kept for the next change.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    public static int st_changeCallLuaHandler = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once, so the GL-thread task uses this value even if the field changes before the
        // task runs.
        final int handler = st_changeCallLuaHandler;
        // A handler of 0 or below counts as unset.
        if (handler <= 0) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        final String kind;
        if (info == null || !info.isConnected()) {
            kind = "none";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            kind = "wifi";
        } else {
            kind = "mobile";
        }
        // Needs AppActivity.currInstance set. The handler is not released here, so it fires again
        // on the next broadcast.
        AppActivity.currInstance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, kind);
            }
        });
    }
}
