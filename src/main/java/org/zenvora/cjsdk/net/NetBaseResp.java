/*
 * NetUtils stores the HTTP status in code, then passes the body to response.
 */
package org.zenvora.cjsdk.net;

public abstract class NetBaseResp {
    public int code;

    public String msg;

    public abstract void response(String resp);

    public interface REQ {
        int OK = 200; //ok
        int UNKNOW = -1;
    }


}
