/*
 * Implements the third-party side of the SDK. It checks whether the package named by
 * CJ_PACKAGE_NAME is installed and meets CJ_VersionCode, starts activities in that package with
 * request Bundles, and turns returned Intents into response objects for an ICJAPIEventHandler.
 * sendReq routes share requests to sendShareReq and auth requests to sendLoginReq, each adding the
 * caller's package name and appId; handleIntent is the return path. The constructor starts that
 * package's push service when it is present. registerApp and unregisterApp attach and detach an
 * ActivityLifeCallbacks only when the context is an Activity.
 */
package org.zenvora.cjsdk.api;

import static org.zenvora.cjsdk.constants.CJConstants.*;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import org.zenvora.cjsdk.constants.CJConstants;
import org.zenvora.cjsdk.modelbase.BaseReq;
import org.zenvora.cjsdk.modelbase.BaseResp;
import org.zenvora.cjsdk.modelmsg.InvitationResp;
import org.zenvora.cjsdk.modelmsg.SendAuth;
import org.zenvora.cjsdk.modelmsg.SendMessageToCJ;

/**
 * ICJAPI 在第三方应用的实现。
 */
public class ICJAPIImpl implements ICJAPI {
    private static final String TAG = "CJ.IM.SDK.ICJAPIImpl";
    private String appId;
    private String app_name;
    private String icon_a;
    private String icon_b;
    private boolean register = false;

    /**
     * Non-null only between registerApp and unregisterApp; the null check also keeps registerApp
     * from registering the callbacks twice.
     */
    private ActivityLifeCallbacks mActivityLifeCallbacks;
    /**
     * Used for package lookups and all starts. registerApp and unregisterApp act only when it is
     * an Activity, because they reach the Application through it.
     */
    private Context mContext;

    /**
     * ICJAPIImpl的构造函数
     *
     * @param context 上下文
     */
    ICJAPIImpl(Context context, String appId) {
        mContext = context;
        this.appId = appId;
        // mContext must be assigned before this check, since isCJAppInstalled reads it.
        if (isCJAppInstalled()) {
            startService();
        }

    }

    /**
     * Returns true only when the CJ_API_TOKEN_KEY extra equals CJ_API_TOKEN_VALUE exactly; a null
     * intent or a missing extra gives false.
     */
    private boolean isIntentFormCJ(Intent intent) {
        boolean result = false;
        if (intent != null) {
            String value = intent.getStringExtra(CJConstants.CJ_API_TOKEN_KEY);
            if (!TextUtils.isEmpty(value) && value.equals(CJConstants.CJ_API_TOKEN_VALUE)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void detach() {

    }

    /**
     * 获取CJ支持的SDK版本
     */
    @Override
    public int getCJAppSupportAPI() {
        return 0;
    }

    @Override
    public boolean handleIntent(Intent data, ICJAPIEventHandler handler) {
        // an exception while dispatching reports the intent as not handled
        boolean result = true;
        try {
            // A VIEW intent whose URI scheme is "paraches" becomes an invitation result with
            // errCode 0 and the extention query parameter. A null intent, or a URI without a
            // scheme, throws here and ends in the catch, returning false.
            if (Intent.ACTION_VIEW.equals(data.getAction())
                    && data.getData() != null
                    && data.getData().getScheme().equals("paraches")) {
                Uri uri = data.getData();
                InvitationResp invitationResp = new InvitationResp();
                invitationResp.errCode = 0;
                invitationResp.extention = uri.getQueryParameter("extention");
                handler.onResp(invitationResp);

            } else if (this.isIntentFormCJ(data)) {
                // A missing command extra defaults to 0, which matches no case and reaches the
                // default branch, returning false.
                int commandType = data.getIntExtra(CJConstants.CJ_API_COMMAND_TYPE, 0);
                switch (commandType) {


                    case COMMAND_SHARE:
                            // Each response type is rebuilt from the intent's extras Bundle, and
                            // the handler gets one onResp call per handled intent.
                            SendMessageToCJ.Resp shareResp = new SendMessageToCJ.Resp(data.getExtras());
                        handler.onResp(shareResp);
                        break;
                    case COMMAND_AUTH:
                        SendAuth.Resp resp = new SendAuth.Resp(data.getExtras());
                        handler.onResp(resp);
                        break;
                    case COMMAND_INVITE:
                        InvitationResp invitationResp = new InvitationResp(data.getExtras());
                        handler.onResp(invitationResp);
                        break;
                    default:
                        Log.e(TAG, "handleIntent commandType not support!");
                        result = false;
                        break;
                }
            } else {
                Log.e(TAG, "handlerIntent fail, intent not from cj msg");
                result = false;

            }
        } catch (Exception e) {
            Log.e(TAG, "handleIntent exception: " + e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * 判断CJ是否安装
     */
    @Override
    public boolean isCJAppInstalled() {
        final PackageManager pm = mContext.getPackageManager();
        boolean installed = false;
        try {
            // Presence is tested by requesting the package info; NameNotFoundException means not
            // installed and leaves installed false.
            pm.getPackageInfo(CJ_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return installed;
    }

    /**
     * 判断CJ支持API
     */
    @Override
    public boolean isCJAppSupportAPI() {
        if (this.isCJAppInstalled()) {
            PackageManager packageManager = mContext.getPackageManager();
            try {
                PackageInfo info = packageManager.getPackageInfo(CJ_PACKAGE_NAME,
                        PackageManager.GET_SIGNATURES);
                int versionCode = info.versionCode;
                // For example, an installed versionCode of 11 yields false and 12 yields true
                // against CJ_VersionCode.
                return versionCode >= CJ_VersionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public boolean openCJApp() {
        boolean result = false;
        if (this.isCJAppInstalled()) {
            mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage(CJ_PACKAGE_NAME));
            result = true;
        }
        return result;
    }

    /**
     * 注册到CJ
     */

    @Override
    public boolean registerApp() {


        // Registers at most once per instance. With a non-Activity context no callbacks are
        // attached, yet true is still returned.
        if (mActivityLifeCallbacks == null && mContext instanceof Activity) {
            mActivityLifeCallbacks = new ActivityLifeCallbacks(mContext);
            ((Activity) mContext).getApplication().registerActivityLifecycleCallbacks(mActivityLifeCallbacks);
        }


        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        // Checks run in order: installed, then req.checkArgs, then dispatch on type. Any type
        // other than COMMAND_SHARE or COMMAND_AUTH falls through and returns false.
        boolean result = false;
        if (!isCJAppInstalled()) {
            Log.e(TAG, "no cj app installed,please installed first !!!");

        } else if (!req.checkArgs()) {
            Log.e(TAG, "sendReq checkArgs fail");
        } else {
            Log.d(TAG, "sendReq, req type = " + req.getType());
            if (req.getType() == COMMAND_SHARE) {
                result = this.sendShareReq(mContext, req);
            } else if (req.getType() == COMMAND_AUTH) {
                // Precondition: a request reporting COMMAND_AUTH must be a SendAuth.Req, or this
                // cast throws ClassCastException outside any try.
                result = this.sendLoginReq(mContext, (SendAuth.Req) req);
            }
        }

        return result;
    }

    @Override
    public boolean sendResp(BaseResp resp) {


        return false;
    }

    @Override
    public void unregisterApp() {

        // detach cancels the pending timers before the callbacks are unregistered. Clearing the
        // field afterwards lets registerApp attach again later.
        if (mContext instanceof Activity && mActivityLifeCallbacks != null) {
            mActivityLifeCallbacks.detach();
            ((Activity) mContext).getApplication().unregisterActivityLifecycleCallbacks(mActivityLifeCallbacks);
            mActivityLifeCallbacks = null;
        }
    }

    private boolean sendShareReq(Context context, BaseReq req) {

        boolean result = false;
        try {
            // Targets a fixed activity by explicit component. FLAG_ACTIVITY_NEW_TASK is required
            // when the context is not an Activity, or startActivity throws.
            ComponentName componentName = new ComponentName(CJ_PACKAGE_NAME,
                    "com.youxi.chat.service.LaunchActivity");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            Bundle bundle = new Bundle();
            bundle.putString(THIRD_PACKAGE_NAME, context.getPackageName());
            bundle.putString(THIRD_APPID, appId);

            // Only the four T_ transaction strings are accepted, each copied to SHARE_TYPE. Any
            // other value logs and returns false before anything starts, and a null transaction
            // throws into the catch, also giving false.
            if (req.transaction.equals(T_TEXT)) {
                intent.putExtra(SHARE_TYPE, T_TEXT);
            } else if (req.transaction.equals(T_IMAGE)) {
                intent.putExtra(SHARE_TYPE, T_IMAGE);
            } else if (req.transaction.equals(T_VIDEO)) {
                intent.putExtra(SHARE_TYPE, T_VIDEO);
            } else if (req.transaction.equals(T_GAME)) {
                intent.putExtra(SHARE_TYPE, T_GAME);
            } else {
                Log.e(TAG, "share transaction wrong!");
                return result;
            }
            // The caller's identity and the request fields share one Bundle, which becomes the
            // intent extras. A toBundle key with the same name as an identity key would replace
            // it.
            req.toBundle(bundle);
            intent.putExtras(bundle);
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return result;

    }

    private boolean sendLoginReq(Context context, SendAuth.Req req) {
        boolean result = false;
        try {
            ComponentName componentName = new ComponentName(CJ_PACKAGE_NAME,
                    "com.youxi.chat.service.AuthLoginActivity");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            // Unlike sharing, the identity extras go directly on the intent, and the request
            // Bundle is merged over them afterwards.
            intent.putExtra(ACTION_AUTH_THIRD, THIRD_LOGIN);
            intent.putExtra(THIRD_PACKAGE_NAME, context.getPackageName());
            intent.putExtra(THIRD_APPID, appId);

            Bundle bundle = new Bundle();
            req.toBundle(bundle);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    private boolean isServiceWork(Context mContext, String serviceClassName) {
        boolean isWork = false;
        ActivityManager myManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> myList = myManager
                .getRunningServices(100);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName();
            if (mName.equals(serviceClassName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    /**
     * Starts the push service by explicit class name only when it is not already listed as
     * running. Any failure, such as a background-start restriction, is logged and swallowed so
     * construction continues.
     */
    private void startService() {
        try {
            if (!isServiceWork(mContext, "com.youxi.chat.service.PushService")) {
                Intent intent = new Intent();
                intent.setAction("com.youxi.chat.service.PushService");
                intent.setClassName(CJ_PACKAGE_NAME,
                        "com.youxi.chat.service.PushService");
                mContext.startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "startService exception: " + e.getMessage());
        }
    }

}
