/*
 * Compresses a bitmap to JPEG bytes at quality 80 and can recycle the source bitmap after
 * encoding.
 */
package com.velrebex.jamj.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {
    // 图片转为微信thumbData所需的字节数组
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
        // Recycling is safe only after compress, because the encoded bytes are already held in
        // output.
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
