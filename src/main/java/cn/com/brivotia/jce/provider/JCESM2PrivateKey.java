/*
 * Holds an SM2 private key as its scalar together with its encoding, reporting algorithm "EC" and
 * format "PKCS#8".
 */
package cn.com.brivotia.jce.provider;

import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * SM2 private key; getD gives the raw 32-byte scalar.
 */
public class JCESM2PrivateKey implements PrivateKey
{
    private final BigInteger d;

    private final byte[] encoded;

    public JCESM2PrivateKey(BigInteger d, byte[] encoded)
    {
        this.d = d;
        // Stored as given; the constructor makes no copy.
        this.encoded = encoded;
    }

    public byte[] getD()
    {
        // Zero-padded on the left to exactly 32 bytes, so a scalar with leading zero bytes keeps
        // its full length.
        return BigIntegers.asUnsignedByteArray(32, d);
    }

    @Override
    public String getAlgorithm()
    {
        return "EC";
    }

    @Override
    public String getFormat()
    {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded()
    {
        // Returns a copy, so callers cannot change the stored encoding.
        return encoded.clone();
    }
}
