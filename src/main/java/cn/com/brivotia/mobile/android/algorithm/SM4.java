/*
 * Encrypts and decrypts with SM4 and PKCS#7 padding, using CBC mode when an IV is given and ECB
 * otherwise, all through the single process method. The checked entry points encrypt and decrypt
 * require a 16-byte key and non-empty input. They treat mode 1 as CBC with a 16-byte IV and any
 * other mode as ECB. The methods ending in Native skip those checks and rely on process returning
 * null on failure. A key can be derived from a seed as the first 16 bytes of its SM3 digest.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.util.Base64;

import androidx.annotation.Keep;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;

@Keep
public class SM4 {

    public String encrypt(byte[] key, byte[] iv, byte[] message, int mode) {
        if (null == key || null == message) return null;
        if (key.length != 16 || message.length <= 0) return null;
        // In ECB mode the iv is neither checked nor used.
        if (1 == mode && (null == iv || iv.length != 16)) return null;

        byte[] result;

        if (1 == mode) {
            result = encodeNative(key, iv, message);
        } else {
            result = encryptECBNative(key, message);
        }

        if (null != result) {
            // Ciphertext comes back as Base64, whereas decrypt returns raw bytes.
            return Base64.encodeToString(result, Base64.NO_WRAP);
        }

        return null;
    }

    @Keep
    public byte[] encodeNative(byte[] key, byte[] iv, byte[] message) {
        return process(true, key, iv, message);
    }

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
    public byte[] decodeNative(byte[] key, byte[] iv, byte[] ciphertext) {
        return process(false, key, iv, ciphertext);
    }

	@Keep
    public byte[] genSecretKeyNative(byte[] seed) {
        // The first 16 bytes of the 32-byte SM3 digest become the SM4 key.
        return Arrays.copyOf(new SM3().digest(seed), 16);
    }

    public byte[] generateSecretKey(byte[] seed) {

        if (null != seed && seed.length > 0) {
            return genSecretKeyNative(seed);
        }

        return null;
    }

    @Keep
    public byte[] encryptECBNative(byte[] key, byte[] message) {
        return process(true, key, null, message);
    }

    @Keep
    public byte[] decryptECBNative(byte[] key, byte[] ciphertext) {
        return process(false, key, null, ciphertext);
    }

    // SM4 CBC（有iv时）或ECB，PKCS#7填充；失败返回null
    private static byte[] process(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        try {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                    iv == null ? new SM4Engine() : CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
            cipher.init(encrypt, iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
            // getOutputSize is an upper bound. With PKCS#7, a 20-byte plaintext encrypts to 32
            // bytes and a 32-byte one to 48. On decrypt the padding is removed, so fewer bytes are
            // written, and copyOf trims to the count actually produced.
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int length = cipher.processBytes(data, 0, data.length, out, 0);
            length += cipher.doFinal(out, length);
            return Arrays.copyOf(out, length);
        } catch (Exception e) {
            return null;
        }
    }
}
