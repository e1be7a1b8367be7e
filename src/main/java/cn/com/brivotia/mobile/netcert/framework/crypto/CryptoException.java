/*
 * Checked exception for failed cryptographic operations, built either from a message or by
 * wrapping an underlying cause.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto;

public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
