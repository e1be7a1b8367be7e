/*
 * Wraps the SM4 block cipher routines with size checks: each method needs non-empty data and a
 * 16-byte key, the CBC methods also a 16-byte IV, and each returns null otherwise. CBC encryption
 * pads the input first and CBC decryption strips the padding afterwards, while the ECB methods
 * pass data through unpadded.
 */
package cn.com.brivotia.mobile.algorithm;

import java.security.SecureRandom;
import java.util.Arrays;

public class SM4 {

    private byte[] addPadding(byte[] in, int blockSize) {
        // Always adds 1 to 16 bytes, each holding the pad length: 15 input bytes give one block
        // with pad 1, 16 bytes give two blocks with pad 16, and 5 bytes give one block with pad
        // 11.
        int packageCount = (in.length + 1) % blockSize == 0 ? (in.length + 1) / blockSize : (1 + in.length + blockSize - 1) / blockSize;
        byte padding = (byte) (packageCount * blockSize - in.length);
        byte[] out = new byte[packageCount * blockSize];
        Arrays.fill(out, padding);
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }

    private byte[] removePadding(byte[] in) {
        // The last byte is taken as the number of pad bytes to drop, matching what addPadding
        // writes.
        byte padding = in[in.length - 1];
        return Arrays.copyOfRange(in, 0, in.length - padding);
    }

    public byte[] decryptCBC(byte[] cipherData, byte[] secKey, byte[] iv) {
        if (cipherData != null && cipherData.length > 0 && secKey != null && secKey.length == 16 && iv != null && iv.length == 16) {
            return removePadding(cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM4.sm4_cbc_decrypt(cipherData, secKey, iv));
        }
        return null;
    }

    public byte[] decryptECB(byte[] cipherData, byte[] secKey) {
        if (cipherData != null && cipherData.length > 0 && secKey != null && secKey.length == 16) {
            return cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM4.sm4_ecb_decrypt(cipherData, secKey);
        }
        return null;
    }

    public byte[] encryptCBC(byte[] plainData, byte[] secKey, byte[] iv) {
        if (plainData != null && plainData.length > 0 && secKey != null && secKey.length == 16 && iv != null && iv.length == 16) {
            byte[] paddedPlainData = addPadding(plainData, 16);
            return cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM4.sm4_cbc_encrypt(paddedPlainData, secKey, iv);
        }
        return null;
    }

    public byte[] encryptECB(byte[] plainData, byte[] secKey) {
        if (plainData != null && plainData.length > 0 && secKey != null && secKey.length == 16) {
            return cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM4.sm4_ecb_encrypt(plainData, secKey);
        }
        return null;
    }

    /**
     * A fresh random 16-byte key, the size the other methods require.
     */
    public byte[] genKey() {
        byte[] secKey = new byte[16];
        new SecureRandom().nextBytes(secKey);
        return secKey;
    }

}
