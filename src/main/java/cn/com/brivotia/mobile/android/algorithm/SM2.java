package cn.com.brivotia.mobile.android.algorithm;

import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import java.util.Arrays;

public class SM2 {

    public  SparseArray<byte[]> generateKeyPair(String seed) {
        byte[] keyPair;
        if(TextUtils.isEmpty(seed)) {
            keyPair = genKeyPairNative();
        }else {
            keyPair = genKeyPairWithSeedNative(seed.getBytes());
        }
        if (keyPair != null && keyPair.length > 0) {
            byte[] privatekey = Arrays.copyOf(keyPair, 32);
            byte[] publickey = Arrays.copyOfRange(keyPair, 32, keyPair.length);
            SparseArray<byte[]> array = new SparseArray<>(2);
            array.put(0, privatekey);
            array.put(1, publickey);

            return array;
        }
        return null;
    }

    public boolean verify(byte[] content, byte[] signature, byte[] sign) {

        return verifyNative(content, signature, sign);
    }

    public String encrypt(byte[] publicKey, byte[] data, boolean detach) {

        byte[] result = null;

        if (detach) {
            result = ans1EncodeNative(publicKey, data);
        } else {
            result = encodeNative(publicKey, data);
        }

        String cipher = Base64.encodeToString(result, Base64.NO_WRAP);

        return cipher;
    }

    public String sign(byte[] privateKey, byte[] content, byte[] id) {
        byte[] result = signNative(privateKey, content, id);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public native byte[] decodeNative(byte[] data, byte[] key);
    private native byte[] encodeNative(byte[] pubKey, byte[] data);
    private native byte[] genKeyPairNative();
    private native byte[] genKeyPairWithSeedNative(byte[] seed);
    private native byte[] ans1EncodeNative(byte[] pubKey, byte[] data);
    private native byte[] signNative(byte[] privateKey, byte[] content, byte[] id);
    private native boolean verifyNative(byte[] signature, byte[] content, byte[] sign);
    public native byte[] parseEncryptedPrivateKeyNative(String base64EncodedPrivatekey, int iteration, String obfuscatedPassword);
}
