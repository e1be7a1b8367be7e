/*
 * Supplies SM2 user id strings for signing and verification; both methods return the same fixed
 * string for any category, including null.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto;

import java.util.Properties;

public class SM2Id {
    private static Properties p = new Properties();

    public static String getSignId(String category) {
        return "1234567812345678";
    }

    public static String getVerifyId(String category) {
        return "1234567812345678";
    }
}
