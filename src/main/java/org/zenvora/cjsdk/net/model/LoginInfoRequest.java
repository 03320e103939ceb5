/*
 * Checks app information for a login. Req puts appId, scope and state into the query string of the
 * endpoint URL, and Resp reads appName, appId and appIconUrl from the reply's nested data object.
 * NetUtils.request drives both: it builds the URL through getUrl and passes the body to response.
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
import org.zenvora.cjsdk.net.GetReq;
import org.zenvora.cjsdk.net.NetBaseResp;

public class LoginInfoRequest {

    public static class Req extends GetReq {
        private String url = "https://login-gateway.example/oauth2/checkAppInfo";

        //parms
        private Map<String, String> argsMap = new HashMap<>();
        private NetBaseResp resp;

        public Req(NetBaseResp resp) {
            this.resp = resp;
        }

        /**
         * Callers set these public fields directly before the request is sent, and null or empty
         * ones are left out of the query.
         */
        public String appId, scope, state;

        @Override
        public URL getUrl() {
            // With appId "a1" and state "x", the URL becomes .../checkAppInfo?appId=a1&state=x, in
            // HashMap iteration order rather than insertion order. A malformed URL is logged and
            // yields null, which NetUtils.request treats as a failure.
            URL url = null;
            try {
                String urlStr = this.url;
                String reqStr = handleRequestArgs();
                if (!TextUtils.isEmpty(reqStr)) {
                    //GET
                    StringBuilder sb = new StringBuilder(this.url);
                    sb.append("?");
                    sb.append(reqStr);
                    urlStr = sb.toString();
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
            if (!TextUtils.isEmpty(appId)) {
                argsMap.put("appId", appId);
            }

            if (!TextUtils.isEmpty(scope)) {
                argsMap.put("scope", scope);
            }

            if (!TextUtils.isEmpty(state)) {
                argsMap.put("state", state);
            }
            return argsMap;
        }

    }

    public static class Resp extends NetBaseResp {
        static final String TAG = "LoginInfoRequest.Resp";

        /**
         * Created up front, so callers that read data after a failed parse get empty fields
         * instead of a null object.
         */
        public Data data = new Data();

        /**
         * An empty body or a parse failure sets code to -1, the value of REQ.UNKNOW; data keeps
         * any fields already filled.
         */
        @Override
        public void response(String resp) {
            Log.i(TAG, "result: " + resp);
            // NetUtils.request passes an empty string when nothing could be read, such as after an
            // error status.
            if (TextUtils.isEmpty(resp)) {
                this.code = REQ.UNKNOW;
            } else {

                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    // getJSONObject throws JSONException when "data" is missing or is not an
                    // object, and the catch maps that to UNKNOW.
                    JSONObject data = jsonObject.getJSONObject("data");

                    // Filled in the order appName, appId, appIconUrl, and each getString throws on
                    // a missing key.
                    this.data.appName = data.getString("appName");
                    this.data.appId = data.getString("appId");
                    this.data.appIconUrl = data.getString("appIconUrl");


                } catch (JSONException e) {
                    e.printStackTrace();
                    this.code = REQ.UNKNOW;
                }
            }
        }

        /**
         * A non-static inner class, so each Data instance belongs to an enclosing Resp.
         */
        public class Data {
            public String appName, appId, appIconUrl;
        }

    }

}
