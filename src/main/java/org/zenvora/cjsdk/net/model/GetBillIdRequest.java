/*
 * Fetches a bill ID for a user. Req supplies the endpoint, the user ID argument and the Resp to
 * fill, and NetUtils.request sends it as a POST. Resp parses the two longs billId and constructor
 * from the JSON reply.
 */
package org.zenvora.cjsdk.net.model;

import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvora.cjsdk.net.NetBaseResp;
import org.zenvora.cjsdk.net.PostReq;

public class GetBillIdRequest {

    /**
     * Package-private and empty; all behavior lives in the nested Req and Resp.
     */
    GetBillIdRequest() {
    }

    public static class Req extends PostReq {
        private String url = "https://openapi.sdk-server.example/g1/share/app/get";

        //parms
        private Map<String, String> argsMap = new HashMap<>();
        private NetBaseResp resp;

        public Req(NetBaseResp resp) {
            this.resp = resp;
        }

        private String app_key;
        private String userId;

        /**
         * Sent under the argument name "userId".
         */
        public void setUserOpenId(String userId) {
            this.userId = userId;
        }

        @Override
        public URL getUrl() {
            // Reads the arguments through handleRequestArgs at call time, so with userId "u 1" the
            // URL becomes .../get?userId=u+1. A malformed URL is logged and null is returned,
            // which makes NetUtils.request stop without sending.
            URL url = null;
            try {
                String urlStr = this.url;
                String reqStr = handleRequestArgs();
                // the arguments are appended to the URL as a query string
                if (!TextUtils.isEmpty(reqStr)) {
                    urlStr = urlStr + "?" + reqStr;
                }
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            return url;
        }

        @Override
        public NetBaseResp getResp() {
            return resp;
        }

        //parms
        @Override
        public Map<String, String> getRequestArgs() {
            // Null or empty fields are left out instead of being sent as empty values.
            if (!TextUtils.isEmpty(app_key)) {
                argsMap.put("app_key", app_key);
            }
            if (!TextUtils.isEmpty(userId)) {
                argsMap.put("userId", userId);
            }
            return argsMap;
        }

    }

    public static class Resp extends NetBaseResp {
        static final String TAG = "GetBillIdRequest.Resp";
        /**
         * Both stay 0 until a reply parses, unless an earlier reply already set them.
         */
        public long billId;
        public long constructor;

        /**
         * getLong throws when the body is empty or a key is missing, and that is caught: code is
         * then REQ.UNKNOW (-1). A field set before the failure keeps its new value and later ones
         * keep their old ones.
         */
        @Override
        public void response(String resp) {
            Log.i(TAG, "result: " + resp);

            try {
                JSONObject jsonObject = new JSONObject(resp);
                billId = jsonObject.getLong("billId");
                constructor = jsonObject.getLong("constructor");

            } catch (JSONException e) {
                e.printStackTrace();
                this.code = REQ.UNKNOW;
            }
        }

    }

}
