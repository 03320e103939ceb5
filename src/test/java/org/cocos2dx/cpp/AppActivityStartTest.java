/*
 * Starts AppActivity through GameTestBase.start, which builds it with Robolectric, runs setup and
 * drains the main looper. It then checks that startup marked the SDKs initialised, asked for
 * sensor-driven landscape, registered a receiver for connectivity changes, created the WeChat API
 * and the Baidu instance, and filled the notch screen info.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;

import org.cocos2dx.sdk.BaiduSDK;
import org.cocos2dx.sdk.WechatSDK;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityStartTest extends GameTestBase {

    @Test
    public void startSetsUpTheSdks() {
        AppActivity app = start();

        assertTrue(app.is_init_sdk);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.getRequestedOrientation());
        assertTrue(shadowOf(app.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertNotNull(WechatSDK.getInstanceIWXAPI());
        assertTrue(BaiduSDK.baiduSdkInstance != null);
        assertNotNull(app.notch_screen_info);
    }
}
