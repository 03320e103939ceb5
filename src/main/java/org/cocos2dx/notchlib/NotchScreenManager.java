/*
 * A single instance holds the strategy chosen when the class loads. Below API 28 that strategy is
 * null, so every call becomes a no-op or a default answer. getNotchInfo fills one NotchScreenInfo
 * and hands it to the callback once: at once when there is no strategy, otherwise after the posted
 * check, with rectangles only when a notch was found.
 */
package org.cocos2dx.notchlib;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;

import java.util.List;

/**
 * Picks the notch strategy for this device: the platform's display cutout from API 28 on, below that
 * no notch.
 */
public class NotchScreenManager {
    private static final NotchScreenManager instance = new NotchScreenManager();
    private final INotchScreen notchScreen;

    private NotchScreenManager() {
        // AndroidPNotchScreen is created only on API 28 and above, where its cutout calls exist.
        notchScreen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new AndroidPNotchScreen() : null;
    }

    public static NotchScreenManager getInstance() {
        return instance;
    }

    public void setDisplayInNotch(Activity activity) {
        if (notchScreen != null) {
            notchScreen.setDisplayInNotch(activity);
        }
    }

    // Answers once the window is laid out, when its insets are known.
    public void getNotchInfo(final Activity activity, final INotchScreen.NotchScreenCallback callback) {
        final INotchScreen.NotchScreenInfo notchScreenInfo = new INotchScreen.NotchScreenInfo();
        // With no strategy, the callback fires synchronously with the info's default field values.
        if (notchScreen == null) {
            callback.onResult(notchScreenInfo);
            return;
        }
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                notchScreenInfo.hasNotch = notchScreen.hasNotch(activity);
                // With no notch, notchRects keeps its default value and the rectangle query is
                // skipped.
                if (!notchScreenInfo.hasNotch) {
                    callback.onResult(notchScreenInfo);
                    return;
                }
                notchScreen.getNotchRect(activity, new INotchScreen.NotchSizeCallback() {
                    @Override
                    public void onResult(List<Rect> notchRects) {
                        notchScreenInfo.notchRects = notchRects;
                        callback.onResult(notchScreenInfo);
                    }
                });
            }
        });
    }
}
