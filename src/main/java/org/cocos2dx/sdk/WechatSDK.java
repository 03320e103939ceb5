/*
 * Bridges game script calls to the WeChat open SDK: OAuth login, sharing web pages, images, text
 * and mini-program cards, launching a mini program, and starting a payment. All methods are static
 * and share one lazily created IWXAPI held in iwxapi. getInstanceIWXAPI creates and registers it,
 * but the share, launch and pay methods read the field directly, so they depend on an earlier call
 * that created it, such as login through checkWechat. Each entry point stores the caller's script
 * handler, and login also stores its request details, in static fields on WXEntryActivity. No
 * method returns a result to the caller.
 */
package org.cocos2dx.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velrebex.jamj.R;
import com.velrebex.jamj.wxapi.Util;
import com.velrebex.jamj.wxapi.WXEntryActivity;

import java.security.SecureRandom;
import java.util.Formatter;
import java.util.Random;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppUtils;

public class WechatSDK {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID"; //正式服App ID
    private static final String MINIPROGRAM_ID = "YOUR_MINIPROGRAM_ID"; //正式服小程序ID
    private static final String TAG = "WechatSDK";
    /**
     * Thumbnail size used only when a mini-program card's image comes from a file; that image is
     * stretched to exactly this size.
     */
    private static final int THUMB_SIZE_WIDTH = 934;
    private static final int THUMB_SIZE_HEIGHT = 613;
    /**
     * Shared SDK handle, null until createWXAPI succeeds; if registerApp then throws, the handle
     * stays assigned and is never registered again.
     */
    private static IWXAPI iwxapi;

    public static IWXAPI getInstanceIWXAPI() {
        if (iwxapi == null) {
            try {
                iwxapi = WXAPIFactory.createWXAPI(AppActivity.currInstance, APP_ID);
                iwxapi.registerApp(APP_ID);
            } catch (Exception e) {
                Log.d("wechat", "init wechat sdk error");
                e.printStackTrace();
            }
        }
        return iwxapi;
    }

    /**
     * Returns true only when WeChat reports itself installed. Otherwise it sends a message through
     * wxLoginFailedCallback and returns false. Any exception, including one from a handle that
     * failed to initialise, is reported the same way.
     */
    private static boolean checkWechat() {
        boolean bRet = false;
        try {
            if (getInstanceIWXAPI().isWXAppInstalled()) {
                bRet = true;
            } else {
                WXEntryActivity.wxLoginFailedCallback("请安装微信！");
                bRet = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            WXEntryActivity.wxLoginFailedCallback("请安装或升级微信版本！");
            bRet = false;
        }
        return bRet;
    }

    /**
     * Every field is stored on WXEntryActivity before the token check, so they are updated even
     * when no request is sent. The float game id is truncated, so 12.9 becomes 12.
     */
    public static void login(final String strSrcToken, final float nGameID, final int pLuaHandler) {
        WXEntryActivity.wxLoginLuaHandler = pLuaHandler;
        long timecurrent = System.currentTimeMillis();

        Random rand = new SecureRandom();
        // Builds the state from a zero-padded eight-digit random number below 99999999, an
        // underscore and the millisecond clock. For example, a draw of 42 at time 123456 gives
        // "00000042_123456".
        WXEntryActivity.reqState = new Formatter().format("%08d", rand.nextInt(99999999)).toString() + "_" + timecurrent;
        WXEntryActivity.m_nGameID = (int) nGameID;
        WXEntryActivity.m_strDeviceID = AppUtils.getSubscriberId();
        WXEntryActivity.m_token = strSrcToken;
        // Only an empty token starts a WeChat authorisation request; a non-empty token just leaves
        // the stored fields in place. A null token throws here.
        if (strSrcToken.isEmpty()) {
            //微信登录
            if (checkWechat()) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = WXEntryActivity.reqState;
                getInstanceIWXAPI().sendReq(req);
            }
        }
    }

    private static String buildTransaction(final String type) {
        // Makes the transaction id unique per millisecond, so "webpage" at time 123456 gives
        // "webpage123456", and a null type gives just "123456".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    //分享链接到微信
    public static void shareWithWeixin(final String kTxt, final String strUrl, final String strShareTitle, final String type, final int pLuaHandler) {
        WXEntryActivity.wxShareLuaHandler = pLuaHandler;
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = strUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = strShareTitle;
        msg.description = kTxt;
        msg.messageAction = "messageAction";
        msg.messageExt = "messageExt";
        msg.mediaTagName = "webpage";

        //对于分享链接，设置缩略图
        Bitmap bmp = BitmapFactory.decodeResource(AppActivity.currInstance.getResources(), R.drawable.share);
        // The thumbnail is always the bundled share drawable, whatever the shared page is.
        msg.thumbData = Util.bmpToByteArray(bmp, true);  //图片大小不要超过32K
        Log.d("wechat", "thumbData= " + msg.thumbData.length);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        Log.e("wechat", "type = " + type);
        // The exact string "friend" sends to the Timeline scene; any other value, including a
        // different case, goes to a chat session. A null type throws.
        if (type.equals("friend")) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;//设置发送到朋友圈
        }else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        // The argument checks below run after sending, so they only log and cannot stop the
        // request.
        iwxapi.sendReq(req);
        //验证数据
        if (req.checkArgs()) {
            Log.e("wechat", "req.checkArgs =ok");
        } else {
            Log.d("wechat", "req=" + req.toString());
        }
        if (webpage.checkArgs()) {
            Log.e("wechat", "webpage.checkArgs =ok");
        }
    }

    //分享图片到微信
    public static void shareImageWithWeixin(final String strImage, final String strShareTitle, final String type, final int pLuaHandler) {
        WXEntryActivity.wxShareLuaHandler = pLuaHandler;
        Bitmap bmp = BitmapFactory.decodeFile(strImage);
        // 按原图比例缩放缩略图
        float bmpWidth = bmp.getWidth();
        float bmpHeight = bmp.getHeight();
        float fNewwidth = 233;
        float fNewheight = 153;
        // Keeps the aspect ratio by fixing the longer side. A 1000x500 image gives 233 by 116.5,
        // truncated to 233x116, and a 500x1000 image gives 76x153. A 1000x900 image gives 233x209,
        // taller than the nominal 153.
        if (bmpWidth > bmpHeight) {
            fNewheight = bmpHeight / bmpWidth * fNewwidth;
        } else {
            fNewwidth = bmpWidth / bmpHeight * fNewheight;
        }
        Bitmap bmpnew = Bitmap.createScaledBitmap(bmp, (int) fNewwidth, (int) fNewheight, true);
        // The full decoded bitmap becomes the shared image, and the scaled copy is used only for
        // the thumbnail.
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        msg.description = "";
        msg.thumbData = Util.bmpToByteArray(bmpnew, true);
        // Recycled only after both the image object and the thumbnail bytes have been built from
        // it.
        bmp.recycle();
        msg.title = strShareTitle;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        //SendMessageToWX.Req.WXSceneSession  是分享到好友会话
        //SendMessageToWX.Req.WXSceneTimeline  是分享到朋友圈
        if (type.equals("friend")) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;//设置发送到朋友圈
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        iwxapi.sendReq(req);
    }

    //发送图片到微信
    public static void sendWXAppImage(final String strImage, final String title, final String type) {
        // Unlike shareImageWithWeixin, this stretches the thumbnail to exactly 233x153 whatever
        // the image's proportions, and it stores no script handler.
        Bitmap bmp = BitmapFactory.decodeFile(strImage);
        float fNewwidth = 233;
        float fNewheight = 153;

        Bitmap bmpnew = Bitmap.createScaledBitmap(bmp, (int) fNewwidth, (int) fNewheight, true);
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.description = "";
        msg.thumbData = Util.bmpToByteArray(bmpnew, true);
        bmp.recycle();
        msg.title = title;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        //SendMessageToWX.Req.WXSceneSession  是分享到好友会话
        //SendMessageToWX.Req.WXSceneTimeline  是分享到朋友圈
        if (type.equals("friend")) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;//设置发送到朋友圈
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        iwxapi.sendReq(req);
    }

    /**
     * 发送文本
     * msgInfo 需要分享的文本内容
     */
    public static void sendWXAppText(String msgInfo) {
        // Text is always posted to the Timeline scene, and no script handler is recorded.
        WXTextObject textObj = new WXTextObject();
        textObj.text = msgInfo;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = msgInfo;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;//设置发送到朋友圈

        //调用api接口，发送数据到微信
        iwxapi.sendReq(req);
    }


//  分享小程序
    public static void shareWithWXMiniProgram(final String strUrl, final String title, final String desc, final String pagePath, final String strImg,final String miniProgramAppID,final int pLuaHandler) {
        // Share, launch and pay all store their handler in the same wxShareLuaHandler slot, so a
        // later call replaces the handler of an earlier one.
        WXEntryActivity.wxShareLuaHandler = pLuaHandler;
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = strUrl; // 兼容低版本的网页链接
        miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        // A blank or whitespace-only id falls back to MINIPROGRAM_ID; a null id throws.
        if(miniProgramAppID.trim().length() == 0){
            miniProgram.userName = MINIPROGRAM_ID;     // 小程序原始id
        }else{
            miniProgram.userName = miniProgramAppID;     // 小程序原始id
        }
        miniProgram.path = pagePath;            //小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。

        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = title;                    // 小程序消息title
        msg.description = desc;               // 小程序消息desc

        // A blank path uses the bundled share drawable. Any other path is decoded and stretched to
        // 934x613 regardless of its proportions.
        if(strImg.trim().length() == 0){
            Bitmap bmp = BitmapFactory.decodeResource(AppActivity.currInstance.getResources(), R.drawable.share);
            msg.thumbData = Util.bmpToByteArray(bmp, true);
        }else{
            // The decoded file is scaled to the thumbnail size, and the thumbnail bytes are encoded
            // from that copy.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(strImg), THUMB_SIZE_WIDTH, THUMB_SIZE_HEIGHT, true);
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);  //图片大小不要超过32K
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // Mini-program cards always go to a chat session, never to the Timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;//设置发送到好友会话
        iwxapi.sendReq(req);
    }

//    点击打开小程序
    public static void startWithWXMiniProgram(final String pagePath,final String miniProgramAppID,final int pLuaHandler) {
        WXEntryActivity.wxShareLuaHandler = pLuaHandler;
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        // The id is passed through unchanged, with no fallback to MINIPROGRAM_ID as in
        // shareWithWXMiniProgram.
        req.userName = miniProgramAppID; // 小程序原始ID
        req.path = pagePath;                  // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        iwxapi.sendReq(req);
    }

//  支付对接
    public static void payWithWXProgram(final String partnerid, final String prepayid, final String packageStr, final String noncestr, final String timestamp, final String sign, final int pLuaHandler) {
        WXEntryActivity.wxShareLuaHandler = pLuaHandler;
        PayReq request = new PayReq();
        request.appId = APP_ID; //正式版
        request.partnerId = partnerid;
        request.prepayId= prepayid;
        // Only an empty string is replaced with "Sign=WXPay"; a null value does not equal "" and
        // is passed through as null.
        request.packageValue = "".equals(packageStr) ? "Sign=WXPay" : packageStr;// 由于商户传入的是""，客户端需要补一个参数为Sign=WXPay。
        request.nonceStr= noncestr;
        request.timeStamp= timestamp;
        request.sign = sign;
        iwxapi.sendReq(request);
    }
}
