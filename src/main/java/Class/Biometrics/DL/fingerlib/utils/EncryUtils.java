/*
 * Encrypts and decrypts strings with AES-256-GCM. The 32-byte key for each alias comes from key(),
 * which creates it on the first encryption and stores it as Base64 in the private preferences file
 * hjt_encry_keys. Decryption never creates a key. The singleton holds no state of its own, so
 * every call reads the keys from preferences again.
 */
package Class.Biometrics.DL.fingerlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import Class.Base.HjtApplication;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 按别名加解密字符串：每个别名一把AES密钥，保存在本应用私有存储中；密文为 Base64(IV || AES-GCM密文)
 */
public class EncryUtils {
    private static final String KEYS = "hjt_encry_keys";
    private static EncryUtils instance;

    public static synchronized EncryUtils getInstance() {
        if (instance == null) {
            instance = new EncryUtils();
        }
        return instance;
    }

    private SharedPreferences keys() {
        return HjtApplication.getContext().getSharedPreferences(KEYS, Context.MODE_PRIVATE);
    }

    /**
     * With create set, a missing alias gets 32 random bytes, stored through commit so the key is
     * on disk before any ciphertext made with it is returned. Without create, a missing alias
     * yields null.
     */
    private byte[] key(String alias, boolean create) {
        String stored = keys().getString(alias, null);
        if (stored == null && create) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            keys().edit().putString(alias, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
            return key;
        }
        return stored == null ? null : Base64.decode(stored, Base64.NO_WRAP);
    }

    public String encryptString(String plain, String alias) {
        try {
            // A fresh 12-byte IV is made for each call, so encrypting the same text twice gives
            // different output.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(alias, true), "AES"), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
            // The layout is IV then ciphertext with its 16-byte tag. For "123456" that is 12 + 6 +
            // 16 = 34 bytes, which Base64 makes 48 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as null plain text, gives null instead of an exception.
            return null;
        }
    }

    /** 解不开（没有密钥或密钥已变）时返回null */
    public String decryptString(String cipherText, String alias) {
        // The key is never created here, so an alias that was never used to encrypt gives null at
        // once.
        byte[] key = key(alias, false);
        if (key == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are read as the IV and the rest as ciphertext plus tag. A changed
            // key or altered data fails the tag check and is caught as null, and so does input
            // shorter than 12 bytes.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
