package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the picture that the gallery returned, through the content resolver from the result's uri.
 */
public class ImgUtil {
    /**
     * Returns null when the uri cannot be opened or read. decodeStream can also give null for data
     * it cannot decode.
     */
    public static Bitmap handleImageOnKitKat(Activity activity, Intent data) {
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same path on every API level.
     */
    public static Bitmap handleImageBeforeKitKat(Activity activity, Intent data) {
        return handleImageOnKitKat(activity, data);
    }
}
