/*
 * Implements the ISGAPI bridge to an external app installed under the package org.dordario.
 * Outgoing requests go through sendReq, which checks that the app is installed and that the
 * request's own arguments are valid, then starts an explicit activity in that app for sharing
 * (type 10001) or login authorization (type 10002). Each such intent carries the caller's package
 * name and appId. Replies come back as intents to handleIntent, which turns them into response
 * objects for an ISGAPIEventHandler. registerApp and unregisterApp attach and remove one
 * ActivityLifeCallbacks on the hosting Activity's Application, and construction starts the app's
 * push service when needed.
 */
package org.dordario.im.sdk.api;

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

import org.dordario.im.sdk.modelbase.BaseReq;
import org.dordario.im.sdk.modelbase.BaseResp;
import org.dordario.im.sdk.modelmsg.InvitationResp;
import org.dordario.im.sdk.modelmsg.SendAuth;
import org.dordario.im.sdk.modelmsg.SendMessageToSG;
import org.zenvora.cjsdk.api.ActivityLifeCallbacks;

public class ISGAPIImpl implements ISGAPI {

    private static final String TAG = "SG.IM.SDK.ISGAPIImpl";
    /**
     * Used by every later call; registerApp and unregisterApp act only when it is an Activity.
     */
    private Context mContext;
    private String appId;
    /**
     * Non-null exactly while registered, which keeps registerApp from registering twice.
     */
    private ActivityLifeCallbacks mActivityLifeCallbacks;

    ISGAPIImpl(Context context, String appId) {
        mContext = context;
        this.appId = appId;
        // Creating the object can start a service in the other app as a side effect.
        if (isSGAppInstalled()) {
            startService();
        }
    }

    @Override
    public void detach() {

    }

    @Override
    public int getSGAppSupportAPI() {
        return 0;
    }

    /**
     * 判断是否是明聊发来的请求
     */
    private boolean isIntentFormSG(Intent intent) {
        // True only when the intent carries the token extra with exactly the expected value; a
        // null intent or a missing extra gives false.
        boolean isFromSG = false;
        if (intent != null) {
            String key = intent.getStringExtra("sg_token_key");
            if (!TextUtils.isEmpty(key)) {
                isFromSG = key.equals("org.sugram_im_openapi.token");
            }
        }
        return isFromSG;
    }

    /**
     * 判断服务是否在开启
     */
    private boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans at most 100 running services and matches them by full class name.
        List<ActivityManager.RunningServiceInfo> myList = myManager.getRunningServices(100);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName();
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    /**
     * 开启明聊服务
     */
    private void startService() {
        try {
            // Starts the service explicitly by package and class name, and only when it isn't
            // already listed as running; any failure is logged, not thrown.
            if (!isServiceWork(mContext, "org.sugram.base.service.PushService")) {
                Intent intent = new Intent();
                intent.setAction("org.sugram.base.service.PushService");
                intent.setClassName("org.dordario", "org.sugram.base.service.PushService");
                mContext.startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "startService exception: " + e.getMessage());
        }
    }

    /**
     * 处理明聊回调 用作分享回调和分批互相跳转和授权登录回调
     */
    @Override
    public boolean handleIntent(Intent data, ISGAPIEventHandler handler) {
        try {
            // Intents with the "paraches" scheme are handled first and without the token check.
            // They yield an InvitationResp with errCode 0, built from the roomId, roomToken and
            // openId query parameters.
            if (Intent.ACTION_VIEW.equals(data.getAction()) && data.getData() != null && data.getData().getScheme().equals("paraches")) {
                Uri shareUri = data.getData();
                InvitationResp invitationResp = new InvitationResp();
                invitationResp.errCode = 0;
                invitationResp.roomId = shareUri.getQueryParameter("roomId");
                invitationResp.roomToken = shareUri.getQueryParameter("roomToken");
                invitationResp.openId = shareUri.getQueryParameter("openId");
                handler.onResp(invitationResp);
                return true;
            }
            if (!isIntentFormSG(data)) {
                Log.e(TAG, "handlerIntent fail, intent not from sg msg");
                return false;
            }

            // A missing command type defaults to 0, which falls to the unsupported branch.
            int commandType = data.getIntExtra("sgapi_command_type", 0);

            // Maps 10001 to SendMessageToSG.Resp, 10002 to SendAuth.Resp and 10003 to
            // InvitationResp, each rebuilt from the intent extras.
            switch (commandType) {
                case 10001:
                    SendMessageToSG.Resp messageToSGResp = new SendMessageToSG.Resp(data.getExtras());
                    handler.onResp(messageToSGResp);
                    return true;
                case 10002:
                    SendAuth.Resp authResp = new SendAuth.Resp(data.getExtras());
                    handler.onResp(authResp);
                    return true;
                case 10003:
                    InvitationResp invitationResp = new InvitationResp(data.getExtras());
                    handler.onResp(invitationResp);
                    return true;
                default:
                    Log.e(TAG, "handleIntent commandType not support!");
                    return false;
            }

        } catch (Exception e) {
            // A null intent, a view intent whose data has no scheme, or a failing response
            // constructor all end here and return false.
            Log.e(TAG, "handleIntent exception: " + e.getMessage());
        }

        return false;
    }

    /**
     * 判断是否安装明聊
     */
    @Override
    public boolean isSGAppInstalled() {
        PackageManager pm = mContext.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which maps
            // to false.
            pm.getPackageInfo("org.dordario", PackageManager.GET_SIGNATURES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 明聊是否支持openapi
     */
    @Override
    public boolean isSGAppSupportAPI() {
        if (isSGAppInstalled()) {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo pinfo = null;
            try {
                pinfo = packageManager.getPackageInfo("org.dordario", PackageManager.GET_SIGNATURES);
                // 12 is the lowest accepted version: versionCode 11 gives false and 12 gives true.
                if (pinfo.versionCode >= 12) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 打开明聊
     */
    @Override
    public boolean openSGApp() {
        if (isSGAppInstalled()) {
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("org.dordario");
            mContext.startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public boolean registerApp(String appId) {
        // Registers only once and only for an Activity context; other contexts skip registration
        // but still get true.
        if (mActivityLifeCallbacks == null && mContext instanceof Activity) {
            mActivityLifeCallbacks = new ActivityLifeCallbacks(mContext);
            ((Activity) mContext).getApplication().registerActivityLifecycleCallbacks(mActivityLifeCallbacks);
        }
        return true;
    }

    /**
     * 启动分享 和跳转授权登录
     */
    @Override
    public boolean sendReq(BaseReq req) {
        boolean res = false;
        if (!isSGAppInstalled()) {
            Log.e(TAG, "no sg app installed,please installed first !!!");
            return res;
        }
        // Requests that fail their own argument check never reach the other app.
        boolean checkResult = req.checkArgs();
        if (!checkResult) {
            Log.e(TAG, "sendReq checkArgs fail");
            return res;
        }
        Log.d(TAG, "sendReq, req type = " + req.getType());
        // Type 10001 goes to sharing and 10002 to login; any other type passes the checks above
        // but still returns false.
        if (req.getType() == 10001) {
            return res = sendShareReq(mContext, req);
        } else if (req.getType() == 10002) {
            // The cast relies on type 10002 requests being SendAuth.Req instances.
            return res = sendLoginReq(mContext, (SendAuth.Req) req);
        }
        return res;
    }

    @Override
    public boolean sendResp(BaseResp resp) {
        return false;
    }

    @Override
    public void unregisterApp() {
        if (mContext instanceof Activity && mActivityLifeCallbacks != null) {
            // Detaches the callbacks before unregistering them and clears the field, so
            // registerApp can register again later.
            mActivityLifeCallbacks.detach();
            ((Activity) mContext).getApplication().unregisterActivityLifecycleCallbacks(mActivityLifeCallbacks);
            mActivityLifeCallbacks = null;
        }
    }

    /**
     * 调用启动明聊分享
     */
    private boolean sendShareReq(Context context, BaseReq req) {
        try {
            boolean res = false;
            ComponentName component = new ComponentName("org.dordario", "org.sugram.base.LaunchActivity");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // CLEAR_TASK combined with NEW_TASK clears any existing task of the target activity
            // before launching it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setComponent(component);
            Bundle bundle = new Bundle();
            bundle.putString("third_packageName", context.getPackageName());
            bundle.putString("appId", appId);
            // Only these four transaction values are accepted and copied as share_type; anything
            // else returns false before any launch. A null transaction throws and is caught, which
            // also gives false.
            if (req.transaction.equals("t_text")) {
                intent.putExtra("share_type", "t_text");
            } else if (req.transaction.equals("t_image")) {
                intent.putExtra("share_type", "t_image");
            } else if (req.transaction.equals("t_video")) {
                intent.putExtra("share_type", "t_video");
            } else if (req.transaction.equals("t_game")) {
                intent.putExtra("share_type", "t_game");
            } else {
                Log.e(TAG, "share transaction wrong!");
                return res;
            }
            // The request's own fields are added after the package name and appId, and putExtras
            // merges them into the intent alongside share_type.
            req.toBundle(bundle);
            intent.putExtras(bundle);
            context.startActivity(intent);
            res = true;
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 调用启明授权登录
     */
    private boolean sendLoginReq(Context context, SendAuth.Req req) {
        boolean res = false;
        try {
            ComponentName component = new ComponentName("org.dordario", "org.sugram.dao.shareauth.AuthLoginActivity");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(component);
            // The login marker, caller package and appId go straight onto the intent, and the
            // request fields are merged from a separate bundle.
            intent.putExtra("action_auth_third", "third_login");
            intent.putExtra("third_packageName", context.getPackageName());
            intent.putExtra("appId", appId);
            Bundle bundle = new Bundle();
            req.toBundle(bundle);
            intent.putExtras(bundle);
            // Starts the activity from the stored mContext, which is the same object sendReq
            // passes as the context argument.
            mContext.startActivity(intent);
            res = true;
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
