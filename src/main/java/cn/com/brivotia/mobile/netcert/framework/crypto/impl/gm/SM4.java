/*
 * Encrypts or decrypts SM4 in CBC or ECB mode. All four entry points share process, and they
 * differ only in the engine and in whether an IV is given.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4分组密码（GB/T 32907），不填充：输入须为16字节的整数倍
 */
public class SM4 {

    public static byte[] sm4_cbc_encrypt(byte[] in, byte[] key, byte[] iv) {
        return process(CBCBlockCipher.newInstance(new SM4Engine()), true, in, key, iv);
    }

    public static byte[] sm4_cbc_decrypt(byte[] in, byte[] key, byte[] iv) {
        return process(CBCBlockCipher.newInstance(new SM4Engine()), false, in, key, iv);
    }

    public static byte[] sm4_ecb_encrypt(byte[] in, byte[] key) {
        return process(new SM4Engine(), true, in, key, null);
    }

    public static byte[] sm4_ecb_decrypt(byte[] in, byte[] key) {
        return process(new SM4Engine(), false, in, key, null);
    }

    private static byte[] process(BlockCipher cipher, boolean encrypt, byte[] in, byte[] key, byte[] iv) {
        // A null iv selects the bare key, which the ECB engine needs; the CBC calls always pass
        // their iv, which must be 16 bytes.
        cipher.init(encrypt, iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[in.length];
        // Steps one 16-byte block at a time. A length that is not a multiple of 16 makes the last
        // processBlock throw on the short block, and empty input returns an empty array.
        for (int i = 0; i < in.length; i += cipher.getBlockSize()) {
            cipher.processBlock(in, i, out, i);
        }
        return out;
    }
}
