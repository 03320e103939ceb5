package org.zenvora.cjsdk.api;

import android.content.Context;

/**
 * cj api 工厂
 */
public class CJAPIFactory {

    /**
     * @param context context
     * @param appId 第三方应用的appId
     */
    public static ICJAPI createCJAPI(Context context, String appId) {
        return new ICJAPIImpl(context,appId);
    }

    /**
     * Only the static factory method may be used; even reflective instantiation throws here.
     */
    private CJAPIFactory() {
        throw new RuntimeException(this.getClass().getSimpleName() + " should not be instantiated");
    }
}
