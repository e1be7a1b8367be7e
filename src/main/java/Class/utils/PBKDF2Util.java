/*
 * Turns a password and a salt string into a fixed-length hex digest with the JDK's PBKDF2 key
 * factory, so equal inputs always give the same string.
 */
package Class.utils;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 口令派生。参数：PBKDF2WithHmacSHA256，盐为调用方给出的字符串的 UTF-8 字节，
 * 迭代 10000 次，输出 256 位，以小写十六进制返回。
 */
public class PBKDF2Util {

    public static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";
    public static final int ITERATIONS = 10000;
    public static final int KEY_LENGTH = 256;

    public String getEncryptedPassword(String password, String salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_LENGTH);
        byte[] hash = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // %02x on a byte formats it as unsigned, so -1 becomes "ff", and the 32-byte key
            // yields exactly 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
