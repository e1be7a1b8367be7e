/*
 * Thin wrapper over the Bouncy Castle SM3 that takes whole arrays; digest writes the 32-byte hash
 * and leaves the object ready for new input.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm;

/**
 * SM3杂凑（GB/T 32905），digest后自动复位
 */
public class SM3Digest {
    private final org.bouncycastle.crypto.digests.SM3Digest digest = new org.bouncycastle.crypto.digests.SM3Digest();

    public void update(byte[] in) {
        digest.update(in, 0, in.length);
    }

    public void digest(byte[] out) {
        // out needs at least 32 bytes, starting at index 0.
        digest.doFinal(out, 0);
    }

    public void reset() {
        digest.reset();
    }
}
