/*
 * Handles callbacks from the WeChat SDK. Each launch or new intent passes the intent to the IWXAPI
 * with this activity as handler, then finishes at once. onResp turns login, share, mini program
 * launch and payment results into JSON strings and sends them to the Lua functions whose ids sit
 * in wxLoginLuaHandler and wxShareLuaHandler. Each call runs on the GL thread of
 * AppActivity.currInstance and releases its handler afterwards. The code reads reqState and both
 * handler ids as they were set before the request, and onReq opens AppActivity with the extInfo of
 * a show-message request.
 */
package com.velrebex.jamj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.sdk.WechatSDK;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *回调专用类
 * 
 * */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler  {

	private static final String TAG = "WXEntryActivity"; 
	//微信登陆时回调的lua函数HandlerID
    public static int wxLoginLuaHandler = 0;	
    //微信分享时回调的lua函数HandlerID
    public static int wxShareLuaHandler = 0;	
    /**
     * A successful auth response is accepted only if its state equals this value; otherwise Lua
     * gets "授权错误".
     */
    public static String reqState = ""; //请求的登陆状态
    public static String m_strDeviceID = "";
    public static int m_nGameID = 0;
    /**
     * Holds the code field of the last accepted auth response, which Lua receives under "token".
     */
    public static String m_token = "";	//微信登陆token
	
    /**
     * Time in milliseconds of the last auth response that was handled, used to drop a repeat
     * within 100 ms.
     */
    private static long wechatLoginTagTime = 0;

	/**
	 * Replaced by each onCreate; onNewIntent uses the instance from the latest onCreate.
	 */
	private static IWXAPI iwxapi =null;// 微信api
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {     
    	super.onCreate(savedInstanceState);
    	// The API object is built from this activity, so WeChat can start it with no game running.
    	iwxapi=WXAPIFactory.createWXAPI(this, WechatSDK.APP_ID); //appid
    	// handleIntent dispatches to onReq or onResp on this object before finish runs, so the
    	// activity shows nothing.
    	iwxapi.handleIntent(getIntent(), this);  
    	finish();//关闭本activity
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the intent now being handled.
		setIntent(intent);
        iwxapi.handleIntent(intent, this);//必须调用此句话
        finish();
	}
    
    //请求回调接收处理
	@Override
	public void onReq(BaseReq req) {
		Log.d("wxonreq", "onReq: "); 
		switch (req.getType()) { 
        // A show-message request is cast to ShowMessageFromWX.Req, and its media object is then cast
        // to WXAppExtendObject.
        case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX: // 微信发来的展示消息请求
            goToShowMsg((ShowMessageFromWX.Req) req); 
            break; 
        default:
             break; 
		} 
		finish();
	}
	
	//接收微信方响应感兴趣事件
    @Override
    public void onResp(BaseResp baseResp) {
        int type = baseResp.getType();
        Log.d("wechat", "WXEntryActivity.onResp= " + type);
        
        if (type == ConstantsAPI.COMMAND_SENDAUTH){

        	long tm = System.currentTimeMillis();
        	long dt = tm-wechatLoginTagTime;
        	// For example, a previous auth at 1000 ms and this one at 1050 ms give dt 50, so it is
        	// dropped without calling Lua; abs also catches a clock that moved back.
        	if(Math.abs(dt) < 100) {
                	finish();
        		return;
        	}

        	// Recorded only for responses that pass the check, so the 100 ms window starts at the
        	// last handled one.
        	wechatLoginTagTime = tm;

        	switch (baseResp.errCode) {  
	            case BaseResp.ErrCode.ERR_OK:  
	            	
	            	//验证请求与响应的state是否一致
	                if(reqState.equals(((SendAuth.Resp)baseResp).state)){
	                	// The SendAuth code is passed on unchanged as the token.
	                	m_token = ((SendAuth.Resp)baseResp).code;
	                    wxLoginSuccessCallback(m_token);
	                } else {
	                    wxLoginFailedCallback("授权错误");
	                }
	                break;  
	                
	            case BaseResp.ErrCode.ERR_USER_CANCEL:  
	            	wxLoginFailedCallback("用户取消");   
	                break;  
	            case BaseResp.ErrCode.ERR_AUTH_DENIED:  
	            	wxLoginFailedCallback("用户拒绝授权");   
	                break;  
	            // Any other auth error code, such as a failed send, is a failed login.
	            default:  
	            	wxLoginFailedCallback("登录失败");
	                break;  
	            }  
        }
        
        if(type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            
        	// Share results go to the share handler as {"ok":true} or {"ok":false}.
        	if (baseResp.errCode == BaseResp.ErrCode.ERR_OK)
            {
            	JSONObject resultJson = new JSONObject();
            	try {
					resultJson.put("ok",true);
				} catch (JSONException e) {
					e.printStackTrace();
					wxLoginGameCallback("");
				}
        		wxShareGameCallback(resultJson.toString());
        		
            }
            else
            {
            	JSONObject resultJson = new JSONObject();
            	try {
					resultJson.put("ok",false);
				} catch (JSONException e) {
					e.printStackTrace();
					wxLoginGameCallback("");
				}
                wxShareGameCallback(resultJson.toString());
            }
        }
        
        // Reports whether the launch succeeded, with the mini program's extMsg under "data".
        if(type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM)
		{
			WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) baseResp;
			String extMsg = launchMiniProgramResp.extMsg; // 小程序返回的额外数据
			
			JSONObject resultJson = new JSONObject();
			try 
			{
				// ok follows errCode alone; with org.json, a null extMsg leaves the "data" key
				// out.
				resultJson.put("ok",baseResp.errCode == BaseResp.ErrCode.ERR_OK);
				resultJson.put("data",extMsg);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				wxLoginGameCallback("");
			}
			wxShareGameCallback(resultJson.toString());	
          
		}
        
        // For a payment, ERR_OK reaches Lua as ok true and any other code as ok false.
        if(type == ConstantsAPI.COMMAND_PAY_BY_WX) {
        	if (baseResp.errCode == BaseResp.ErrCode.ERR_OK)
        	{
    			JSONObject resultJson = new JSONObject();
    			try 
    			{
    				resultJson.put("ok",true);
    			} 
    			catch (JSONException e) 
    			{
    				e.printStackTrace();
    				wxLoginGameCallback("");
    			}
    			wxShareGameCallback(resultJson.toString());	
        	}
        	else
        	{
        		// Sent as a literal string, but it is the same JSON as the other ok false results.
        		wxShareGameCallback("{\"ok\":false}");
        	}
        }
        // Every path through onResp ends in finish, including the early return for a repeated
        // auth.
        finish();
    }
    
    //用户微信登陆时失败中途取消失败回调
    public static void wxLoginFailedCallback(final String err){

    	
    	JSONObject resultJson = new JSONObject();
		try 
		{
			resultJson.put("ok",false);
			resultJson.put("memo",err);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			wxLoginGameCallback("");	//返回空串表示登陆失败
		}
		wxLoginGameCallback(resultJson.toString());	
    }
    
    //微信登陆成功回调
    public static void wxLoginSuccessCallback(final String token){
    	
    	JSONObject resultJson = new JSONObject();
		try 
		{
			resultJson.put("ok",true);
			resultJson.put("token",token);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			wxLoginGameCallback("");	//返回空串表示登陆失败
		}
		wxLoginGameCallback(resultJson.toString());	
	}
    

    //微信登陆结果回调Lua
    private static void wxLoginGameCallback(final String finalResultJsonStr) {

    	AppActivity.currInstance.runOnGLThread(new Runnable() {
    		@Override
            public void run() {
    			Cocos2dxLuaJavaBridge.callLuaFunctionWithString( wxLoginLuaHandler,finalResultJsonStr); //回调Lua函数	
    			Cocos2dxLuaJavaBridge.releaseLuaFunction(wxLoginLuaHandler);	//释放Lua函数，避免Lua函数累积内存导致的内存占用过高问题			
            }
		});
    }
    
    //微信分享结果回调Lua
    private static void wxShareGameCallback(final String finalResultJsonStr) {

    	AppActivity.currInstance.runOnGLThread(new Runnable() {
    		@Override
            public void run() {
    			Cocos2dxLuaJavaBridge.callLuaFunctionWithString( wxShareLuaHandler,finalResultJsonStr); //回调Lua函数	
    			Cocos2dxLuaJavaBridge.releaseLuaFunction(wxShareLuaHandler);	//释放Lua函数，避免Lua函数累积内存导致的内存占用过高问题			
            }
		});
    }
    
	/**
	 * Casts the media object to WXAppExtendObject, so any other media type throws
	 * ClassCastException; extInfo reaches AppActivity under the AppActivity.MiniprogramExtInfo
	 * key.
	 */
	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		 WXMediaMessage wxMsg = showReq.message; 
		 WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
		 Intent intent = new Intent(this, AppActivity.class);
		intent.putExtra(AppActivity.MiniprogramExtInfo,obj.extInfo);
		startActivity(intent);
	}
}
