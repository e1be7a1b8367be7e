/*
 * Keeps one shared static picture path and converts dp to pixels, rounding by adding 0.5 before
 * truncation.
 */
package com.pelrofen.sdk.vpumorecardpicprekv;

import android.content.Context;

/**
 * 相册与拍照的辅助数据
 */
public class GrallyAndPhotoUtils {
    public static String mTakePicPath;

    public static int toPixels(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
