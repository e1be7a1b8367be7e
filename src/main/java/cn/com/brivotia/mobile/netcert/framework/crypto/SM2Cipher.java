/*
 * Holds an SM2 ciphertext as x, y, a 32-byte M and a variable C, flattened as x(32) || y(32) ||
 * M(32) || cLen(4, little-endian) || C. getEncode writes cLen bytes of C, so cLen must not exceed
 * C.length, and parse needs at least 100 + cLen bytes of input.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto;

public class SM2Cipher {
    /**
     * x：根据椭圆曲线加密算法计算出的坐标值
     */
    public byte[] x = new byte[32];

    /**
     * y：根据椭圆曲线加密算法计算出的坐标值
     */
    public byte[] y = new byte[32];

    public byte[] M;

    public byte[] C;

    /**
     * cLen, not C.length, decides how many bytes of C getEncode writes and how long the encoding
     * is.
     */
    public int cLen;

    public SM2Cipher() {
        M = new byte[32];
        C = new byte[0];
    }

    public byte[] getEncode() {
        byte[] r = new byte[x.length + y.length + M.length + 4 + cLen];
        System.arraycopy(x, 0, r, 0, x.length);
        System.arraycopy(y, 0, r, x.length, y.length);
        System.arraycopy(M, 0, r, x.length + y.length, M.length);
        byte[] cLen2 = CipherUtil.intToBytes(cLen);
        System.arraycopy(cLen2, 0, r, x.length + y.length + M.length, cLen2.length);
        System.arraycopy(C, 0, r, x.length + y.length + M.length + cLen2.length, cLen);

        return r;
    }

    public static SM2Cipher parse(byte[] encode) {
        SM2Cipher r = new SM2Cipher();

        System.arraycopy(encode, 0, r.x, 0, r.x.length);
        System.arraycopy(encode, r.x.length, r.y, 0, r.y.length);
        System.arraycopy(encode, r.x.length + r.y.length, r.M, 0, r.M.length);
        byte[] tc = new byte[4];
        System.arraycopy(encode, r.x.length + r.y.length + r.M.length, tc, 0, tc.length);

        int iLen = 0;
        // Same little-endian order as CipherUtil.intToBytes; masking with 0xff keeps each byte
        // unsigned before the shift.
        iLen += (tc[0] & 0xff);
        iLen += (tc[1] & 0xff) << 8;
        iLen += (tc[2] & 0xff) << 16;
        iLen += (tc[3] & 0xff) << 24;

        r.cLen = iLen;
        r.C = new byte[iLen];
        System.arraycopy(encode, r.x.length + r.y.length + r.M.length + tc.length, r.C, 0, iLen);
        return r;
    }
}
