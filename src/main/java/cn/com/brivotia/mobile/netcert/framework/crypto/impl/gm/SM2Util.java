/*
 * Computes the SM2 user hash Z, which binds an identity and a public key to the curve parameters
 * before signing or verifying.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm;

import org.bouncycastle.util.BigIntegers;

/**
 * SM2辅助计算
 */
public class SM2Util {

    /**
     * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA)
     *
     * @param id     用户标识
     * @param pubKey 公钥 x||y（64字节）
     */
    public static byte[] getZA(byte[] id, byte[] pubKey) {
        SM3Digest sm3 = new SM3Digest();
        // ENTL is the id length in bits, written as two big-endian bytes. A 16-byte id gives 128,
        // sent as 0x00 0x80. Only ids of up to 8191 bytes fit in the two bytes.
        int entl = id.length * 8;
        sm3.update(new byte[]{(byte) (entl >> 8), (byte) entl});
        sm3.update(id);
        // Each curve value is padded to 32 bytes, so a value with leading zero bytes still enters
        // the hash at full width.
        sm3.update(BigIntegers.asUnsignedByteArray(32, SM2Impl.DOMAIN.getCurve().getA().toBigInteger()));
        sm3.update(BigIntegers.asUnsignedByteArray(32, SM2Impl.DOMAIN.getCurve().getB().toBigInteger()));
        sm3.update(BigIntegers.asUnsignedByteArray(32, SM2Impl.DOMAIN.getG().getAffineXCoord().toBigInteger()));
        sm3.update(BigIntegers.asUnsignedByteArray(32, SM2Impl.DOMAIN.getG().getAffineYCoord().toBigInteger()));
        // Unlike the 65-byte keys in SM2Impl, pubKey here has no 0x04 prefix.
        sm3.update(pubKey);
        byte[] z = new byte[32];
        sm3.digest(z);
        return z;
    }
}
