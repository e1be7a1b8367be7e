/*
 * Fetches a message image over HTTP on a new thread, decodes it, and posts the result back through
 * a main-looper Handler, so callBack always runs on the main thread.
 */
package com.huawei.agconnect.appmessaging.display.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.huawei.agconnect.appmessaging.CallBack;
import com.huawei.agconnect.appmessaging.model.MessageType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a message's picture off the main thread and sets it on the main thread. A message without a
 * picture needs none, except a picture message, whose picture is its content.
 */
public class ImageLoader {

    public static void loadImages(final MessageType type, final ImageView imageView, final String url,
                                  Class<? extends Activity> activityClass, final CallBack callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(url)) {
            // Posted rather than called directly, so that even on this early path the callback
            // runs on the main thread.
            main.post(() -> {
                if (type == MessageType.PICTURE) {
                    callBack.onError(new IOException("a picture message has no picture"));
                } else {
                    callBack.onSuccess();
                }
            });
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Ten-second limits, so an unreachable host ends in onError instead of holding the
                // thread.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                Bitmap bitmap;
                // The disconnect in finally releases the connection whether decoding succeeds or
                // the stream throws.
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
                // decodeStream returns null for data it cannot decode, and this turns that into an
                // IOException so it reaches the same onError path.
                if (bitmap == null) {
                    throw new IOException("not a picture: " + url);
                }
                main.post(() -> {
                    imageView.setImageBitmap(bitmap);
                    callBack.onSuccess();
                });
            } catch (IOException e) {
                // A 4xx or 5xx response makes getInputStream throw, so it arrives here as well.
                main.post(() -> callBack.onError(e));
            }
        }, "message-image").start();
    }
}
