/*
 * Marks a request as POST and serves its arguments from reqArgsMap, which callers fill before
 * NetUtils writes the body.
 */
package org.zenvora.cjsdk.net;

import java.util.HashMap;
import java.util.Map;

public abstract class PostReq extends NetBaseReq {
    public Map<String, String> reqArgsMap = new HashMap<>();

    @Override
    public TYPE getMethod() {
        return TYPE.POST;
    }

    @Override
    public Map<String, String> getRequestArgs() {
        return reqArgsMap;
    }
}
