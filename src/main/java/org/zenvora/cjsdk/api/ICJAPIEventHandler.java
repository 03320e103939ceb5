package org.zenvora.cjsdk.api;

import org.zenvora.cjsdk.modelbase.BaseReq;
import org.zenvora.cjsdk.modelbase.BaseResp;

/**
 * 接收cj客户端响应数据和请求内容的回调接口。
 */
public interface ICJAPIEventHandler {

	/**
	 * 当cj向第三方应用发送请求时，cj会回调本接口
	 *
	 * @param baseReq cj请求第三方应用的内容
	 */
	public void onReq(BaseReq baseReq);

	/**
	 * ICJAPI请求接口调用，cj向第三方应用发送响应时的回调方法
	 *
	 * @param baseResp 第三方应用向cj请求的响应内容
	 */
	public void onResp(BaseResp baseResp);

}
