/*
 * Turns a message type, device kind and orientation into the window size, gravity and orientation
 * for a message, scaling each size from the screen width in pixels by a fixed fraction. Banners
 * sit at the top, while pictures and cards sit at the centre or bottom as the configured location
 * says.
 */
package com.huawei.agconnect.appmessaging.display;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;

import com.huawei.agconnect.appmessaging.Location;
import com.huawei.agconnect.appmessaging.internal.AppMessagingConfig;
import com.huawei.agconnect.appmessaging.internal.util.ScreenUtils;
import com.huawei.agconnect.appmessaging.model.MessageType;

public class MessageSizeCalculator {
    public static MessageLayoutParams createLayout(Activity activity, MessageType messageType, boolean isTablet, boolean isLandscape) {
        DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(activity);
        switch (messageType) {
            case BANNER:
                return createBannerLayout(isTablet, isLandscape, metrics);
            case PICTURE:
                return createPictureLayout(isTablet, isLandscape, metrics);
            case CARD:
                return createCardLayout(isTablet, isLandscape, metrics);
            // Types other than banner, picture and card give null, which callers must handle.
            default:
                return null;
        }
    }

    private static MessageLayoutParams createBannerLayout(boolean isTablet, boolean isLandscape, DisplayMetrics displayMetrics) {
        int widthPixels = displayMetrics.widthPixels;
        // Example: a 1080-pixel-wide portrait phone gives a banner 982 pixels wide, wrapping its
        // content, at the top.
        return new MessageLayoutParams((int) (widthPixels * (isTablet ? isLandscape ? 0.6f : 0.66f : isLandscape ? 0.68f : 0.91f)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP, isLandscape);
    }

    private static MessageLayoutParams createPictureLayout(boolean isTablet, boolean isLandscape, DisplayMetrics displayMetrics) {
        int widthPixels = displayMetrics.widthPixels;
        float ratio;
        if (isTablet) {
            ratio = isLandscape ? 0.42f : 0.66f;
        } else {
            ratio = isLandscape ? 0.27f : 0.91f;
        }
        // Example: a 1080-pixel portrait phone at density 3 gives width 982 and height 1102,
        // because the unrounded 982.8 plus 120 is truncated.
        int width = (int) (widthPixels * ratio);
        // the height leaves 40dp below the square picture
        int height = (int) (widthPixels * ratio + displayMetrics.density * 40.0f);
        // Any location other than CENTER, including null, puts the picture at the bottom.
        int gravity = AppMessagingConfig.getInstance().getLocation() == Location.CENTER ? Gravity.CENTER : Gravity.BOTTOM;
        return new MessageLayoutParams(width, height, gravity, isLandscape);
    }

    private static MessageLayoutParams createCardLayout(boolean isTablet, boolean isLandscape, DisplayMetrics displayMetrics) {
        int height;
        int width;
        if (isTablet) {
            // In landscape the card height is a fixed share of its width, 0.28 on tablets and 0.33
            // on phones; in portrait it wraps its content.
            if (isLandscape) {
                // Example: a 2000-pixel landscape tablet gives width 1200 and height 336.
                int scaledWidth = (int) (displayMetrics.widthPixels * 0.6f);
                height = (int) (scaledWidth * 0.28f);
                width = scaledWidth;
            } else {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
                width = (int) (displayMetrics.widthPixels * 0.66f);
            }
        } else if (isLandscape) {
            // Example: a 2340-pixel landscape phone gives width 1591 and height 525.
            int scaledWidth = (int) (displayMetrics.widthPixels * 0.68f);
            height = (int) (scaledWidth * 0.33f);
            width = scaledWidth;
        } else {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
            width = (int) (displayMetrics.widthPixels * 0.91f);
        }
        // Gravity follows the same CENTER-or-bottom rule as pictures.
        return new MessageLayoutParams(width, height, AppMessagingConfig.getInstance().getLocation() == Location.CENTER ? Gravity.CENTER : Gravity.BOTTOM, isLandscape);
    }
}
