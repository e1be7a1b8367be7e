/*
 * Implements the RC4 stream cipher. The constructor runs the key schedule over the 256-byte state
 * _s, and output yields successive keystream bytes as it advances _i and _j. Both encrypt
 * overloads XOR data in place with the continuing stream, so encryption and decryption are the
 * same call and one instance's stream carries across calls.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto;

/**
 * RC4流密码实现
 */
public final class RC4 {
    private final byte[] _s = new byte[256];

    private int _i;
    private int _j;

    public RC4(byte[] key) {
        int keyLength = key.length;

        int index2 = 0;

        for (int i = 0; i < 256; i++) {
            _s[i] = (byte) i;
        }

        for (int i = 0; i < 256; i++) {
            // Key bytes repeat via i % keyLength, so an empty key throws ArithmeticException;
            // masking keeps the signed sum within 0..255.
            index2 = (key[i % keyLength] + _s[i] + index2) & 0xff;

            byte b = _s[i];
            _s[i] = _s[index2];
            _s[index2] = b;
        }

        _i = 0;
        _j = 0;
    }

    public void encrypt(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= output();
        }
    }

    public byte output() {
        _i = (_i + 1) & 0xff;
        _j = (_j + _s[_i]) & 0xff;

        byte b = _s[_i];
        _s[_i] = _s[_j];
        _s[_j] = b;

        // Precedence makes this (_s[_i] + _s[_j]) & 0xff, mapping the signed byte sum into 0..255.
        int ii = _s[_i] + _s[_j] & 0xff;
        return _s[ii];
    }

    public void encrypt(byte[] data, int offset, int len) {
        len += offset;
        for (int i = offset; i < len; i++) {
            data[i] ^= output();
        }
    }

    public static void main(String[] args) throws Exception {
    }
}
