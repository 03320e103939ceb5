/*
 * These Robolectric tests cover the WeChat bridge. They call WechatSDK's static methods, capture
 * outgoing requests by swapping WechatSDK's iwxapi for a proxy, and feed responses straight into
 * WXEntryActivity.onResp and onReq. Results are read back as recorded Lua calls. Each test starts
 * with a null iwxapi and a fresh entry activity, so WeChat counts as not installed until
 * weChatInstalled runs.
 */
package com.velrebex.jamj.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameTestBase;
import org.cocos2dx.sdk.WechatSDK;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WechatJobsTest extends GameTestBase {
    /**
     * Requests the proxy intercepted are kept in send order, and tests read them by position.
     */
    private final List<BaseReq> sent = new ArrayList<>();
    private WXEntryActivity entry;

    @Before
    public void startGameAndEntry() throws Exception {
        // Static fields outlive a single test, so clearing iwxapi stops a proxy from an earlier
        // test leaking into this one.
        setStatic(WechatSDK.class, "iwxapi", null);
        start();
        entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        // This lua() takes the calls made during start-up, so each test's later checks see only
        // its own calls.
        lua();
    }

    /** WeChat as if installed: the real API, with what it is sent kept for the test. */
    private void weChatInstalled() throws Exception {
        // The real API is kept so that every method other than the two faked ones behaves as
        // normal.
        final IWXAPI real = WechatSDK.getInstanceIWXAPI();
        IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("isWXAppInstalled")) {
                        return true;
                    }
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                        return true;
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause surfaces the real API's own exception instead of
                        // the reflection wrapper.
                        throw e.getCause();
                    }
                });
        setStatic(WechatSDK.class, "iwxapi", api);
    }

    /**
     * Each answer must be exactly two Lua calls: the function call with the JSON payload, then a
     * release of the same handler. The payload is returned with its prefix cut, so "function 41:
     * {...}" gives "{...}".
     */
    private static String answer(int handler, List<String> calls) {
        assertEquals(2, calls.size());
        assertEquals("release " + handler, calls.get(1));
        return calls.get(0).substring(("function " + handler + ": ").length());
    }

    private static Bitmap thumb(WXMediaMessage message) {
        // The thumbnail bytes are decoded back into a bitmap so tests can check its pixel size.
        return BitmapFactory.decodeByteArray(message.thumbData, 0, message.thumbData.length);
    }

    /**
     * Image share methods take file paths, so a blank PNG of the requested size is written to a
     * temp file.
     */
    private static String png(int width, int height) throws Exception {
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void loginAsksWeChatOnlyWhenInstalledAndWithoutToken() throws Exception {
        // Before weChatInstalled, login answers handler 41 at once with an install prompt and
        // sends nothing.
        WechatSDK.login("", 7.9f, 41);
        assertEquals("{\"ok\":false,\"memo\":\"请安装微信！\"}", answer(41, lua()));

        weChatInstalled();
        WechatSDK.login("", 7.9f, 41);
        // The game id 7.9f is stored as 7, so it is truncated, not rounded.
        assertEquals(7, WXEntryActivity.m_nGameID);
        SendAuth.Req req = (SendAuth.Req) sent.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals(WXEntryActivity.reqState, req.state);
        // The state is eight digits, an underscore and more digits, and the same value is kept in
        // reqState for matching the reply.
        assertTrue(req.state.matches("\\d{8}_\\d+"));

        // A non-empty token skips the request, so sent still holds only the first SendAuth.Req.
        WechatSDK.login("token", 7f, 41);
        assertEquals(1, sent.size());
    }

    private List<String> authAnswer(String state, int errCode) throws Exception {
        // wechatLoginTagTime is zeroed before every response here. The last check in
        // loginAnswerReachesLua shows that a response without this reset produces no Lua call.
        setStatic(WXEntryActivity.class, "wechatLoginTagTime", 0L);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = state;
        resp.errCode = errCode;
        // On success this code is what reaches Lua as the token.
        resp.code = "CODE";
        entry.onResp(resp);
        return lua();
    }

    @Test
    public void loginAnswerReachesLua() throws Exception {
        WXEntryActivity.reqState = "s1";
        WXEntryActivity.wxLoginLuaHandler = 42;
        // A matching state with ERR_OK gives ok and the code. A mismatched state (s2 against s1)
        // reports an authorization error even with ERR_OK.
        assertEquals("{\"ok\":true,\"token\":\"CODE\"}", answer(42, authAnswer("s1", BaseResp.ErrCode.ERR_OK)));
        assertEquals("{\"ok\":false,\"memo\":\"授权错误\"}", answer(42, authAnswer("s2", BaseResp.ErrCode.ERR_OK)));
        assertEquals("{\"ok\":false,\"memo\":\"用户取消\"}", answer(42, authAnswer("s1", BaseResp.ErrCode.ERR_USER_CANCEL)));
        assertEquals("{\"ok\":false,\"memo\":\"用户拒绝授权\"}", answer(42, authAnswer("s1", BaseResp.ErrCode.ERR_AUTH_DENIED)));
        assertEquals("{\"ok\":false,\"memo\":\"登录失败\"}", answer(42, authAnswer("s1", BaseResp.ErrCode.ERR_SENT_FAILED)));
        // Handling the auth responses finishes the entry activity.
        assertTrue(entry.isFinishing());

        // This response has the matching state and errCode 0, but wechatLoginTagTime was not
        // reset, and it yields no Lua call.
        SendAuth.Resp again = new SendAuth.Resp();
        again.state = "s1";
        entry.onResp(again);
        assertEquals(Collections.emptyList(), lua());
    }

    @Test
    public void linkShareCarriesTheShareThumbnail() throws Exception {
        weChatInstalled();
        // Scene "friend" maps to the timeline and "chat" to a one-to-one session, as the two sent
        // requests show.
        WechatSDK.shareWithWeixin("Come and play", "https://example.org/room/1", "Room 1", "friend", 43);
        WechatSDK.shareWithWeixin("Come and play", "https://example.org/room/1", "Room 1", "chat", 43);

        SendMessageToWX.Req timeline = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
        assertEquals("https://example.org/room/1", ((WXWebpageObject) timeline.message.mediaObject).webpageUrl);
        assertEquals("Room 1", timeline.message.title);
        assertEquals("Come and play", timeline.message.description);
        // Link shares carry a fixed share thumbnail whose decoded width is 120.
        assertEquals(120, thumb(timeline.message).getWidth());
        assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) sent.get(1)).scene);
        // The share handler is stored on WXEntryActivity for the later share response.
        assertEquals(43, WXEntryActivity.wxShareLuaHandler);
    }

    @Test
    public void imageSharesScaleTheirThumbnails() throws Exception {
        weChatInstalled();
        String wide = png(1000, 500);
        WechatSDK.shareImageWithWeixin(wide, "Score", "friend", 44);
        WechatSDK.shareImageWithWeixin(png(500, 1000), "Score", "chat", 44);
        WechatSDK.sendWXAppImage(wide, "Score", "chat");
        WechatSDK.sendWXAppText("hello");

        Bitmap fitted = thumb(((SendMessageToWX.Req) sent.get(0)).message);
        // A 1000x500 image becomes 233x116: the width is capped at 233 and the height keeps the
        // 2:1 ratio, 116.5 cut to 116.
        assertEquals(Arrays.asList(233, 116), Arrays.asList(fitted.getWidth(), fitted.getHeight()));
        Bitmap tall = thumb(((SendMessageToWX.Req) sent.get(1)).message);
        // A 500x1000 image becomes 76x153: the height is capped at 153 and the width follows, 76.5
        // cut to 76.
        assertEquals(Arrays.asList(76, 153), Arrays.asList(tall.getWidth(), tall.getHeight()));
        Bitmap stretched = thumb(((SendMessageToWX.Req) sent.get(2)).message);
        // sendWXAppImage ignores the ratio and fills the whole 233x153 box, so the wide image is
        // stretched.
        assertEquals(Arrays.asList(233, 153), Arrays.asList(stretched.getWidth(), stretched.getHeight()));
        SendMessageToWX.Req text = (SendMessageToWX.Req) sent.get(3);
        // Plain text shares go to the timeline scene.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, text.scene);
        assertEquals("hello", ((WXTextObject) text.message.mediaObject).text);
    }

    @Test
    public void miniProgramShareLaunchAndAnswer() throws Exception {
        weChatInstalled();
        // An empty image path falls back to the default 120-wide thumbnail, and a blank program id
        // falls back to YOUR_MINIPROGRAM_ID.
        WechatSDK.shareWithWXMiniProgram("https://example.org", "Room", "Join", "pages/room?id=1", "", " ", 45);
        SendMessageToWX.Req share = (SendMessageToWX.Req) sent.get(0);
        WXMiniProgramObject program = (WXMiniProgramObject) share.message.mediaObject;
        assertEquals("YOUR_MINIPROGRAM_ID", program.userName);
        assertEquals("pages/room?id=1", program.path);
        assertEquals(WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE, program.miniprogramType);
        assertEquals(120, thumb(share.message).getWidth());

        // A launch passes the given id and path through unchanged, with the release program type.
        WechatSDK.startWithWXMiniProgram("pages/index", "gh_123", 46);
        WXLaunchMiniProgram.Req launch = (WXLaunchMiniProgram.Req) sent.get(1);
        assertEquals("gh_123", launch.userName);
        assertEquals("pages/index", launch.path);
        assertEquals(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE, launch.miniprogramType);

        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "back";
        // A launch response answers handler 46 with ok and passes extMsg on as data.
        entry.onResp(resp);
        JSONObject json = new JSONObject(answer(46, lua()));
        assertTrue(json.getBoolean("ok"));
        assertEquals("back", json.getString("data"));

        WechatSDK.shareWithWXMiniProgram("https://example.org", "Room", "Join", "pages/room?id=1", png(1200, 900), "gh_123", 45);
        Bitmap cover = thumb(((SendMessageToWX.Req) sent.get(2)).message);
        // A 1200x900 cover comes out 934x613, not the 4:3 size that keeping the ratio would give,
        // so mini program covers fill a fixed box.
        assertEquals(Arrays.asList(934, 613), Arrays.asList(cover.getWidth(), cover.getHeight()));
    }

    @Test
    public void payRequestAndShareOrPayAnswers() throws Exception {
        weChatInstalled();
        // The empty third argument still yields packageValue Sign=WXPay.
        WechatSDK.payWithWXProgram("partner", "prepay", "", "nonce", "1700000000", "sign", 47);
        PayReq pay = (PayReq) sent.get(0);
        assertEquals(WechatSDK.APP_ID, pay.appId);
        assertEquals("partner", pay.partnerId);
        assertEquals("prepay", pay.prepayId);
        assertEquals("Sign=WXPay", pay.packageValue);
        assertEquals("nonce", pay.nonceStr);
        assertEquals("1700000000", pay.timeStamp);
        assertEquals("sign", pay.sign);
        // The manifest alias WXPayEntryActivity targets WXEntryActivity, so pay replies reach the
        // same onResp.
        assertEquals(WXEntryActivity.class.getName(), activity.getPackageManager().getActivityInfo(
                new ComponentName(activity, "com.velrebex.jamj.wxapi.WXPayEntryActivity"), 0).targetActivity);

        PayResp paid = new PayResp();
        // A fresh PayResp has errCode 0, which is ERR_OK, so it answers ok true. A cancel answers
        // ok false.
        entry.onResp(paid);
        assertEquals("{\"ok\":true}", answer(47, lua()));
        paid.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(paid);
        assertEquals("{\"ok\":false}", answer(47, lua()));

        // Share replies here also answer handler 47, the only handler set in this test. A cancel
        // gives ok false and ERR_OK gives ok true.
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(shared);
        assertEquals("{\"ok\":false}", answer(47, lua()));
        shared.errCode = BaseResp.ErrCode.ERR_OK;
        entry.onResp(shared);
        assertEquals("{\"ok\":true}", answer(47, lua()));
    }

    @Test
    public void showMessageRequestStartsTheGameWithItsExtInfo() {
        // With currInstance cleared there is no running game, and a new entry activity is built
        // under that condition.
        AppActivity.currInstance = null;
        entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        WXAppExtendObject object = new WXAppExtendObject();
        object.extInfo = "room=9";
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(object);
        // The request starts AppActivity and carries extInfo as the MiniprogramExtInfo extra.
        entry.onReq(req);

        Intent started = shadowOf(entry).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("room=9", started.getStringExtra(AppActivity.MiniprogramExtInfo));
    }
}
