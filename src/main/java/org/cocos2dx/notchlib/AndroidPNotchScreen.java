/*
 * Notch answers come from the decor view's root window insets. A notch exists only when the cutout
 * has at least one bounding rectangle. setDisplayInNotch lets content lay out into the short-edge
 * cutout area.
 */
package org.cocos2dx.notchlib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * The platform's display cutout, from Android P (API 28) on.
 */
@TargetApi(Build.VERSION_CODES.P)
public class AndroidPNotchScreen implements INotchScreen {

    private DisplayCutout getCutout(Activity activity) {
        // getRootWindowInsets can return null, for example before the view is attached, and then
        // both callers see a null cutout.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    @Override
    public boolean hasNotch(Activity activity) {
        DisplayCutout cutout = getCutout(activity);
        return cutout != null && !cutout.getBoundingRects().isEmpty();
    }

    @Override
    public void getNotchRect(Activity activity, NotchSizeCallback callback) {
        DisplayCutout cutout = getCutout(activity);
        // The callback receives null, not an empty list, when there is no cutout.
        callback.onResult(cutout == null ? null : cutout.getBoundingRects());
    }

    @Override
    public void setDisplayInNotch(Activity activity) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // The changed attributes take effect only once they are set back on the window.
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(attributes);
    }
}
