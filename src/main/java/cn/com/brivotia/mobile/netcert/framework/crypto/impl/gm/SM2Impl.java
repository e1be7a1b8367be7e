/*
 * Wraps the Bouncy Castle SM2 classes behind byte-array keys on the sm2p256v1 curve. Key
 * generation writes into arrays the caller supplies, and privateKey and publicKey turn those bytes
 * back into library parameters for the encrypt, decrypt, sign and verify methods. encrypt builds
 * on encryptRaw by splitting its output into DER fields, and decrypt reverses that split before it
 * uses the same C1C3C2 engine. Signing and verification take a precomputed digest rather than a
 * message, by overriding how the signer derives e.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2（GB/T 32918）：私钥为32字节d，公钥为65字节 04||x||y；签名为DER SEQUENCE{r,s}；
 * 密文为GM/T 0009 SEQUENCE{x,y,hash,cipher}，解密也接受裸密文 04||C1||C3||C2。
 */
public class SM2Impl {

    /**
     * Built once from the named curve, and shared by every key conversion here and by the Z
     * computation in SM2Util.
     */
    public static final ECDomainParameters DOMAIN;

    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        DOMAIN = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    public static void genKeyPair(byte[] pri, byte[] pub) {
        genKeyPair(pri, pub, RANDOM);
    }

    public static void genKeyPair(byte[] pri, byte[] pub, SecureRandom random) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, random));
        AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
        // Pads d to exactly 32 bytes with leading zeros, so a d whose top byte is zero still fills
        // pri. pri must hold at least 32 bytes and pub at least 65.
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) keyPair.getPrivate()).getD()), 0, pri, 0, 32);
        // Uncompressed point encoding: the byte 0x04, then a 32-byte x and a 32-byte y, 65 bytes
        // in all.
        System.arraycopy(((ECPublicKeyParameters) keyPair.getPublic()).getQ().getEncoded(false), 0, pub, 0, 65);
    }

    public static ECPrivateKeyParameters privateKey(byte[] pri) {
        // Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or higher does not make
        // the key negative.
        return new ECPrivateKeyParameters(new BigInteger(1, pri), DOMAIN);
    }

    public static ECPublicKeyParameters publicKey(byte[] pub) {
        // decodePoint takes the 65-byte uncompressed form and throws on bytes that are not a valid
        // curve point.
        return new ECPublicKeyParameters(DOMAIN.getCurve().decodePoint(pub), DOMAIN);
    }

    /** 裸密文 04||C1||C3||C2 */
    public static byte[] encryptRaw(byte[] plain, byte[] pub) throws IOException {
        try {
            // The C1C3C2 order matches the raw layout in the doc comment, and decrypt must use the
            // same mode.
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(publicKey(pub), RANDOM));
            return engine.processBlock(plain, 0, plain.length);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static byte[] encrypt(byte[] plain, byte[] pub) throws IOException {
        byte[] raw = encryptRaw(plain, pub);
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The offsets follow the 97-byte header: byte 0 is 0x04, bytes 1 to 32 are x, 33 to 64 are
        // y, 65 to 96 are the 32-byte SM3 hash C3, and the rest is C2, which is as long as the
        // plaintext. For a 16-byte plaintext, raw is 113 bytes and C2 is raw[97..113).
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 33, 65))));
        v.add(new DEROctetString(Arrays.copyOfRange(raw, 65, 97)));
        v.add(new DEROctetString(Arrays.copyOfRange(raw, 97, raw.length)));
        return new DERSequence(v).getEncoded();
    }

    /** 失败时返回null */
    public static byte[] decrypt(byte[] cipher, byte[] pri) {
        try {
            byte[] raw = cipher;
            // 0x30 is the DER SEQUENCE tag, so such input is treated as the structured form; raw
            // input starts with 0x04 instead.
            if (cipher[0] == 0x30) {
                ASN1Sequence seq = ASN1Sequence.getInstance(cipher);
                // x and y are padded back to 32 bytes, because DER integers drop leading zeros and
                // a 31-byte x would shift every later field.
                raw = Arrays.concatenate(new byte[]{4},
                        BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()),
                        BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()));
                raw = Arrays.concatenate(raw, ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets(),
                        ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets());
            }
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, privateKey(pri));
            return engine.processBlock(raw, 0, raw.length);
        } catch (Exception e) {
            // An empty array, malformed DER, an invalid point or a failed hash check raised by the
            // engine all end here, and the caller gets null instead of an exception.
            return null;
        }
    }

    /** 对已算好的杂凑值e（SM3(Z||M)）签名 */
    public static byte[] signHash(byte[] e, byte[] pri) {
        try {
            // A fresh signer is built for each call, because HashSigner carries the digest for
            // this one call only.
            SM2Signer signer = new HashSigner(e);
            signer.init(true, new ParametersWithRandom(privateKey(pri), RANDOM));
            return signer.generateSignature();
        } catch (Exception ex) {
            // Unlike verifyHash, a failure here throws instead of returning a value.
            throw new IllegalArgumentException(ex);
        }
    }

    public static boolean verifyHash(byte[] e, byte[] sig, byte[] pub) {
        try {
            SM2Signer signer = new HashSigner(e);
            signer.init(false, publicKey(pub));
            return signer.verifySignature(sig);
        } catch (Exception ex) {
            // A malformed signature or key counts as a failed check, not as an error.
            return false;
        }
    }

    /**
     * SM2Signer normally computes e from its own digest; this override returns the supplied e, so
     * whatever the signer hashes itself is ignored.
     */
    private static final class HashSigner extends SM2Signer {
        private final byte[] e;

        HashSigner(byte[] e) {
            this.e = e;
        }

        @Override
        protected BigInteger calculateE(BigInteger n, byte[] message) {
            // Read as unsigned, so a digest that starts with 0x80 or higher stays positive.
            return new BigInteger(1, e);
        }
    }
}
