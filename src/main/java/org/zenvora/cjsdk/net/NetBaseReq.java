/*
 * Describes one HTTP request for NetUtils.request. Subclasses supply the URL, the argument map,
 * the method and the response object to fill. The base class supplies the timeouts and the Accept
 * and Content-Type headers, and handleRequestArgs turns the arguments into a form-encoded string.
 */
package org.zenvora.cjsdk.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public abstract class NetBaseReq {
    public static final String DEFAULT_CHARSET = "utf-8";
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects: 5000 to connect and 60000
     * to read.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 60000;
    public String accept = "text/xml,text/javascript,text/html,application/json,*/*";
    public String contentType = "application/x-www-form-urlencoded;charset=" + DEFAULT_CHARSET;
    public TYPE requestType = TYPE.GET;

    public abstract URL getUrl();

    public abstract Map<String, String> getRequestArgs();

    public abstract NetBaseResp getResp();

    public abstract TYPE getMethod();

    enum TYPE {
        GET, POST
    }

    public int getConnectTimeOut() {
        return CONNECT_TIMEOUT;
    }

    public int getReadTimeOut() {
        return READ_TIMEOUT;
    }

    public String getAccept() {
        return accept;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Joins the entries as key=value with '&' between them, and only values are URL-encoded, so
     * {"scope":"a b"} gives "scope=a+b". The order follows the map's iteration. A null map or an
     * encoding error returns null, and an empty map returns an empty string.
     */
    public String handleRequestArgs() {
        try {
            Map<String, String> map = getRequestArgs();
            if (map == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), DEFAULT_CHARSET));
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
