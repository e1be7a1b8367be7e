package cn.com.brivotia.mobile.android.algorithm;

import android.util.Base64;

import androidx.annotation.Keep;

@Keep
public class SM4 {

    public String encrypt(byte[] key, byte[] iv, byte[] message, int mode) {
        if (null == key || null == message) return null;
        if (key.length != 16 || message.length <= 0) return null;
        if (1 == mode && (null == iv || iv.length != 16)) return null;

        byte[] result;

        if (1 == mode) {
            result = encodeNative(key, iv, message);
        } else {
            result = encryptECBNative(key, message);
        }

        if (null != result) {
            return Base64.encodeToString(result, Base64.NO_WRAP);
        }

        return null;
    }

    @Keep
    public native byte[] encodeNative(byte[] key, byte[] iv, byte[] message);

    public byte[] decrypt(byte[] key, byte[] iv, byte[] ciphertext, int mode) {

        if (null == key || null == ciphertext) return null;
        if (key.length != 16 || ciphertext.length <= 0) return null;
        if (1 == mode && (null == iv || iv.length != 16)) return null;

        byte[] result = null;

        if (1 == mode) {
            result = decodeNative(key, iv, ciphertext);
        } else {
            result = decryptECBNative(key, ciphertext);
        }

        return result;
    }

    @Keep
    public native byte[] decodeNative(byte[] key, byte[] iv, byte[] ciphertext);

	@Keep
    public native byte[] genSecretKeyNative(byte[] seed);

    public byte[] generateSecretKey(byte[] seed) {

        if (null != seed && seed.length > 0) {
            return genSecretKeyNative(seed);
        }

        return null;
    }

    @Keep
    public native byte[] encryptECBNative(byte[] key, byte[] message);

    @Keep
    public native byte[] decryptECBNative(byte[] key, byte[] ciphertext);
}
