package org.cocos2dx.cpp;

import android.content.Intent;

import com.tencent.smtt.sdk.TbsDownloader;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/** Starts the game activity as Android does and reads what reached the Lua stand-in. */
public abstract class GameTestBase {
    /**
     * Saved before and restored after each test, so a default handler installed by the code under
     * test does not carry into later tests.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void saveHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        // The X5 SDK's own thread outlives a test: let it finish before this test's storage goes.
        org.robolectric.Shadows.shadowOf(TbsDownloader.getsTbsHandlerThread().getLooper()).idle();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    protected AppActivity start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible in the order Android
        // launches an activity.
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        activity = controller.get();
        // Runs what startup posted to the main looper, so tests see the finished state.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    protected AppActivity start() {
        return start(new Intent());
    }

    /** Sets a static field, as a fresh process would have it. */
    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Works only for static fields: a null owner on an instance field throws
        // NullPointerException.
        field.set(null, value);
    }

    protected static Object field(Object owner, String name) throws Exception {
        // Searches only the runtime class, so a field declared in a superclass gives
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** What the call gives under a locale with a decimal comma. */
    protected static String withDecimalComma(Supplier<String> call) {
        Locale before = Locale.getDefault();
        // Germany writes 1.5 as "1,5", so any formatting that follows the default locale shows up
        // in the result.
        Locale.setDefault(Locale.GERMANY);
        try {
            return call.get();
        } finally {
            // Restored in finally so a failing call does not leave later tests under the German
            // locale.
            Locale.setDefault(before);
        }
    }

    /** Everything Lua was handed since the last call, in order. */
    protected static List<String> lua() {
        // Idles first so calls posted to the main thread have been logged before they are read.
        ShadowLooper.idleMainLooper();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            calls.add(item.msg);
        }
        // Clearing makes the next call return only newer entries; it drops logs of every tag, not
        // just the bridge's.
        ShadowLog.clear();
        return calls;
    }
}
