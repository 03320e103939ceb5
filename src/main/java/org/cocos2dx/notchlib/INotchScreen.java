/*
 * Declares notch-screen support: checking for a notch, reporting notch rects through
 * NotchSizeCallback, and letting an activity draw into the notch area; NotchScreenInfo and its
 * callback bundle both results.
 */
package org.cocos2dx.notchlib;

import android.app.Activity;
import android.graphics.Rect;

import java.util.List;

public interface INotchScreen {

    public static class NotchScreenInfo {
        public boolean hasNotch;
        public List<Rect> notchRects;
    }

    public interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    public interface HasNotchCallback {
        void onResult(boolean hasNotch);
    }

    public interface NotchSizeCallback {
        void onResult(List<Rect> notchSize);
    }

    // 判断是否有刘海
    public boolean hasNotch(Activity activity);

    // 获取刘海的rect
    public void getNotchRect(Activity activity, NotchSizeCallback callback);

    // 设置应用使用刘海区
    public void setDisplayInNotch(Activity activity);
}
