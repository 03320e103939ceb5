/*
 * Tracks whether the app's activities are in the foreground by debouncing resume and pause
 * callbacks on the main thread. Each resume or pause cancels the opposite pending task and posts
 * its own task after DELAYED milliseconds. As a result, isForeground flips, and the change is
 * logged, only when no opposite callback arrives within that window. detach cancels both pending
 * tasks.
 */
package org.zenvora.cjsdk.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ActivityLifeCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Debounce window in milliseconds. For example, activity A pauses at 0 ms and B resumes at 300
     * ms, so the background task due at 800 ms is removed before it runs and the state stays
     * foreground.
     */
    private static final int DELAYED = 800;
    private static final String TAG = ActivityLifeCallbacks.class.getSimpleName();
    private Context context;
    private boolean isForeground = false;
    /**
     * Bound to the main looper, so both runnables run on the same thread as the lifecycle
     * callbacks and isForeground is only touched from that thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable onPausedRunnable = new Runnable() {
        public void run() {
            // The guard means a repeated post of this task neither logs nor changes anything once
            // the state already matches.
            if (ActivityLifeCallbacks.this.isForeground) {
                Log.v(ActivityLifeCallbacks.TAG, "CJStat trigger onBackground");
                ActivityLifeCallbacks.this.isForeground = false;
            }
        }
    };
    private Runnable onResumedRunnable = new Runnable() {
        public void run() {
            if (!ActivityLifeCallbacks.this.isForeground) {
                Log.v(ActivityLifeCallbacks.TAG, "CJStat trigger onForeground");
                ActivityLifeCallbacks.this.isForeground = true;
            }
        }
    };


    public ActivityLifeCallbacks(Context context) {
        this.context = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.v(TAG, activity.getComponentName().getClassName() + "  onActivityResumed");
        // Cancelling the pending background task is what lets a quick pause-then-resume between
        // activities go unreported.
        handler.removeCallbacks(this.onPausedRunnable);
        handler.postDelayed(onResumedRunnable, DELAYED);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.v(TAG, activity.getComponentName().getClassName() + "  onActivityPaused");
        handler.removeCallbacks(this.onResumedRunnable);
        handler.postDelayed(onPausedRunnable, DELAYED);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public final void detach() {
        this.handler.removeCallbacks(this.onResumedRunnable);
        this.handler.removeCallbacks(this.onPausedRunnable);
        this.context = null;
    }
}
