package org.zenvora.cjsdk.net;

/**
 * The GET twin of PostReq.
 */
public abstract class GetReq extends NetBaseReq {
    /**
     * Only the method differs; everything else comes from NetBaseReq.
     */
    @Override
    public TYPE getMethod() {
        return TYPE.GET;
    }
}
