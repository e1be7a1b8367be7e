package cn.com.brivotia.mobile.android.algorithm;

import android.util.Base64;

import androidx.annotation.Keep;

@Keep
public class SM3 {

    public byte[] digest(byte[] message) {

        return digestNative(message);
    }

    public String digestString(byte[] message) {

        byte[] digest = digestNative(message);
        if (digest != null) {
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        }

        return null;
    }

	@Keep
    private native byte[] digestNative(byte[] message);
}
