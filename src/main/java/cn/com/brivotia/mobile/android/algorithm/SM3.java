/*
 * Computes SM3 hashes through SM3Digest and returns either the raw 32 bytes or their Base64 text
 * without line breaks.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.util.Base64;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM3Digest;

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
    private byte[] digestNative(byte[] message) {
        // SM3 output is always 32 bytes, and SM2 and SM4 in this package slice this array by that
        // length.
        byte[] out = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        sm3.update(message);
        sm3.digest(out);
        return out;
    }
}
