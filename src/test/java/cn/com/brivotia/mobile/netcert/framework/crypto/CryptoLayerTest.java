/*
 * Tests the app's SM2, SM3 and SM4 crypto layer on the JVM under Robolectric. It covers SM2 keys,
 * signatures and encryption through both the SM2 helper and the soft HSM, SM3 hashing and HMAC,
 * SM4 encryption, PKCS#7 envelopes and signed data, the INFOSEC provider's certificate and PKCS#12
 * parsing, and certificate and CRL checks. GmTestPki makes fresh keys, certificates and CRLs on
 * each run, and Bouncy Castle is the reference wherever results are cross-checked. The INFOSEC
 * provider is registered once before any test, because later tests look it up by name.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;
import android.util.SparseArray;

import cn.com.brivotia.jce.PKCS7SignedDataFX;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.jce.provider.JCESM2PrivateKey;
import cn.com.brivotia.mobile.algorithm.PKCS7EnvelopUtil;
import cn.com.brivotia.mobile.android.algorithm.SM2;
import cn.com.brivotia.mobile.android.algorithm.SM3;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.SoftImpl;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CryptoLayerTest {

    @BeforeClass
    public static void registerProvider() {
        // As OkHttpHelper does when the app starts.
        Security.addProvider(new InfosecProvider());
    }

    /**
     * Turns an EC private key into the 32-byte big-endian scalar that the SM2 helpers take.
     * asUnsignedByteArray left-pads with zeros and drops BigInteger's sign byte, so a d with a
     * zero top byte still gives 32 bytes, not 31, and one with the high bit set gives 32, not 33.
     */
    private static byte[] raw(KeyPair keys) {
        return BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) keys.getPrivate()).getD());
    }

    @Test
    public void sm2KeysSignVerifyEncryptAndDecrypt() throws Exception {
        SM2 sm2 = new SM2();
        // The pair is keyed by index, with the private key at 0 and the public key at 1. The
        // 65-byte public key fits an uncompressed 256-bit point: one prefix byte plus two 32-byte
        // coordinates.
        SparseArray<byte[]> pair = sm2.generateKeyPair("user-1");
        byte[] pri = pair.get(0);
        byte[] pub = pair.get(1);
        assertEquals(65, pub.length);
        // A second pair made for the same id has a different private key, so the key is not
        // derived from the id alone.
        assertFalse(Arrays.equals(pri, sm2.generateKeyPair("user-1").get(0)));

        byte[] data = "种子数据".getBytes(StandardCharsets.UTF_8);
        // sign returns Base64 text, which is decoded because verify takes raw bytes; the last
        // argument is the 16-byte signer id.
        byte[] signature = Base64.decode(sm2.sign(pri, data, "1234567812345678".getBytes()), Base64.NO_WRAP);
        assertTrue(sm2.verify(data, pub, signature));
        assertFalse(sm2.verify("other".getBytes(), pub, signature));

        assertArrayEquals(data, sm2.decodeNative(pri, Base64.decode(sm2.encrypt(pub, data, false), Base64.NO_WRAP)));
        assertArrayEquals(data, sm2.decodeNative(pri, Base64.decode(sm2.encrypt(pub, data, true), Base64.NO_WRAP)));
        // Decrypting with an unrelated private key, here from a pair made with a null id, gives
        // null instead of throwing.
        assertNull(sm2.decodeNative(sm2.generateKeyPair(null).get(0), Base64.decode(sm2.encrypt(pub, data, true), Base64.NO_WRAP)));

        // The soft HSM signs with an SM2 key pair under an id and verifies with the public key.
        KeyPair keys = GmTestPki.sm2KeyPair();
        // An empty name selects the software implementation; an unknown name throws, as checked at
        // the end of this test.
        SoftImpl soft = (SoftImpl) HSM.getInst("");
        byte[] sig = soft.signSM2(raw(keys), keys.getPublic(), data, "SM3withSM2", "1234567812345678");
        // The OID string is accepted in place of the algorithm name. The id, however, must match
        // the one used when signing, so the check with "another id" fails.
        assertTrue(soft.verify(data, sig, keys.getPublic(), "1.2.156.10197.1.501", "1234567812345678"));
        assertFalse(soft.verify(data, sig, keys.getPublic(), "SM3withSM2", "another id"));
        assertArrayEquals(data, soft.sm2Decrypt(soft.asymEnc(data, keys.getPublic()), raw(keys), "SM2"));

        // A key it made and keeps opened is used only with the password it was made under.
        String idx = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "soft-key").getPath();
        java.security.PublicKey softPub = soft.exportPublicKey("SM2", "SIGN", idx, 256, "right".toCharArray());
        assertTrue(soft.verify(data, soft.sign(idx, 256, "right".toCharArray(), data, "SM3withSM2", null), softPub, "SM3withSM2", null));
        // With the wrong password, the SM2 sign call still returns a signature, but that signature
        // does not verify against the exported key.
        assertFalse(soft.verify(data, soft.sign(idx, 256, "wrong".toCharArray(), data, "SM3withSM2", null), softPub, "SM3withSM2", null));
        // An RSA key is made under the same index. Unlike the SM2 case, a wrong password makes
        // sign throw CryptoException.
        soft.exportPublicKey("RSA", "SIGN", idx, 1024, "right".toCharArray());
        try {
            soft.sign(idx, 1024, "wrong".toCharArray(), data, "SHA1withRSA", null);
            fail("the RSA key signed under a wrong password");
        } catch (CryptoException expected) {
        }

        // Encryption paddings made in the same millisecond still differ.
        byte[] first, second;
        long at;
        // The loop repeats whenever the millisecond clock ticked during the two calls, so any
        // difference between them cannot come from the time alone.
        do {
            at = System.currentTimeMillis();
            first = CipherUtil.pkcs1Padding(data, 1024, "ENC");
            second = CipherUtil.pkcs1Padding(data, 1024, "ENC");
        } while (at != System.currentTimeMillis());
        assertFalse(Arrays.equals(first, second));
        try {
            HSM.getInst("unknown");
            fail();
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void sm3MatchesTheStandardExampleAndTheIdHashMatchesBouncyCastle() throws Exception {
        // The expected value is the standard's example digest of "abc". CipherUtil.hash with "SM3"
        // must give the same bytes as the SM3 class.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(new SM3().digest("abc".getBytes())));
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(CipherUtil.hash("SM3", "abc".getBytes())));

        // SM3(Z||M) signed raw must verify as a standard SM3withSM2 signature with that id.
        KeyPair keys = GmTestPki.sm2KeyPair();
        // SM3WithId returns the digest of Z followed by the message, with Z computed from the id
        // and the public key. signHash then signs that digest as it is, without hashing it again.
        byte[] e = CipherUtil.SM3WithId("msg".getBytes(), "1234567812345678".getBytes(), keys.getPublic());
        byte[] sig = SM2Impl.signHash(e, raw(keys));
        // The Bouncy Castle verifier is given no id, so it uses its default id, which is the same
        // 16 bytes passed above.
        java.security.Signature verifier = java.security.Signature.getInstance("SM3withSM2", GmTestPki.BC);
        verifier.initVerify(keys.getPublic());
        verifier.update("msg".getBytes());
        assertTrue(verifier.verify(sig));

        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HMACSM3", GmTestPki.BC);
        mac.init(new javax.crypto.spec.SecretKeySpec("key".getBytes(), "HMACSM3"));
        assertArrayEquals(mac.doFinal("text".getBytes()), CipherUtil.hmac("key".getBytes(), "text".getBytes()));
    }

    @Test
    public void sm4MatchesTheStandardExampleAndRoundTrips() {
        // The key doubles as the one-block plaintext, so ECB encryption of the key under itself
        // must give the standard's example ciphertext.
        byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
        assertEquals("681edf34d206965e86b3e94f536e4246",
                Hex.toHexString(new cn.com.brivotia.mobile.algorithm.SM4().encryptECB(key, key)));
        byte[] iv = new byte[16];
        byte[] message = "hello, 国密 SM4".getBytes(StandardCharsets.UTF_8);
        cn.com.brivotia.mobile.algorithm.SM4 sm4 = new cn.com.brivotia.mobile.algorithm.SM4();
        // The UTF-8 message is 17 bytes, so the CBC round trip also covers a partial final block.
        assertArrayEquals(message, sm4.decryptCBC(sm4.encryptCBC(message, key, iv), key, iv));

        cn.com.brivotia.mobile.android.algorithm.SM4 android = new cn.com.brivotia.mobile.android.algorithm.SM4();
        // Mode 1 takes the IV and mode 0 is given a null IV on the next line. Both return Base64
        // text that must decrypt back to the message.
        String cbc = android.encrypt(key, iv, message, 1);
        assertArrayEquals(message, android.decrypt(key, iv, Base64.decode(cbc, Base64.NO_WRAP), 1));
        assertArrayEquals(message, android.decrypt(key, null, Base64.decode(android.encrypt(key, null, message, 0), Base64.NO_WRAP), 0));
        // A wrong key makes decodeNative return null rather than throw, and a 15-byte key makes
        // encrypt return null.
        assertNull(android.decodeNative(new byte[16], iv, Base64.decode(cbc, Base64.NO_WRAP)));
        assertNull(android.encrypt(new byte[15], iv, message, 1));
    }

    @Test
    public void envelopeOpensWithTheRecipientsKey() throws Exception {
        KeyPair caKeys = GmTestPki.sm2KeyPair();
        X509Certificate ca = GmTestPki.certificate("CN=Test CA,O=Test,C=CN", caKeys, null, caKeys);
        KeyPair userKeys = GmTestPki.sm2KeyPair();
        X509Certificate user = GmTestPki.certificate("CN=user", userKeys, ca, caKeys);
        byte[] data = "{\"a\":\"1\"}".getBytes(StandardCharsets.UTF_8);

        // generateEnvelop takes the recipient certificate as Base64 DER and returns the envelope
        // as Base64 DER. The lines below take it apart by hand to check each field.
        String envelope = PKCS7EnvelopUtil.generateEnvelop(data, Base64.encodeToString(user.getEncoded(), Base64.NO_WRAP));

        // ContentInfo is a content type followed by an explicit [0] content, so element 1, once
        // unwrapped, is the EnvelopedData sequence.
        ASN1Sequence enveloped = ASN1Sequence.getInstance(
                ASN1TaggedObject.getInstance(ASN1Sequence.getInstance(Base64.decode(envelope, Base64.NO_WRAP)).getObjectAt(1)).getExplicitBaseObject());
        // Element 1 of EnvelopedData is read as the recipient set, which holds only when no
        // originator info comes first. In the first recipient, element 1 is the issuer and serial
        // and element 3 is the encrypted key.
        ASN1Sequence recipient = ASN1Sequence.getInstance(((org.bouncycastle.asn1.ASN1Set) enveloped.getObjectAt(1)).getObjectAt(0));
        IssuerAndSerialNumber issuer = IssuerAndSerialNumber.getInstance(recipient.getObjectAt(1));
        assertArrayEquals(user.getIssuerX500Principal().getEncoded(), issuer.getName().getEncoded());
        // The content key was SM2-encrypted to the user's certificate, so the user's raw scalar
        // recovers it.
        byte[] key = SM2Impl.decrypt(ASN1OctetString.getInstance(recipient.getObjectAt(3)).getOctets(), raw(userKeys));

        ASN1Sequence content = ASN1Sequence.getInstance(enveloped.getObjectAt(2));
        // Element 1 of EncryptedContentInfo is the algorithm, whose parameters carry the IV as an
        // octet string. Element 2 is the ciphertext under an implicit tag, hence the false flag.
        byte[] iv = ASN1OctetString.getInstance(AlgorithmIdentifier.getInstance(content.getObjectAt(1)).getParameters()).getOctets();
        byte[] cipher = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(content.getObjectAt(2)), false).getOctets();
        assertArrayEquals(data, new cn.com.brivotia.mobile.algorithm.SM4().decryptCBC(cipher, key, iv));
    }

    @Test
    public void signedDataParsesAndVerifiesOnlyItsOwnContent() throws Exception {
        KeyPair keys = GmTestPki.rsaKeyPair();
        X509Certificate cert = GmTestPki.certificate("CN=signer", keys, null, keys);
        byte[] content = "signed content".getBytes();
        // The SHA1 copy is the one inspected and then altered; the SHA256 copy is only checked to
        // verify.
        byte[] encoded = signedData(keys, cert, content, "SHA1withRSA");

        assertTrue(new PKCS7SignedDataFX(signedData(keys, cert, content, "SHA256withRSA")).verify());
        PKCS7SignedDataFX signed = new PKCS7SignedDataFX(encoded);
        assertEquals(cert, signed.getCertificates()[0]);
        assertEquals(cert, signed.getSigningCertificate());
        assertArrayEquals(content, signed.getContentData());
        assertEquals("SHA1withRSA", signed.getDigestAlgorithm());
        assertEquals(1, signed.getVersion());
        assertTrue(signed.verify());

        // The content is embedded, so flipping the lowest bit of its first byte inside the DER
        // must make verify fail.
        int at = indexOf(encoded, content);
        encoded[at] ^= 1;
        assertFalse(new PKCS7SignedDataFX(encoded).verify());
        try {
            // Only the first 40 bytes are kept, and the constructor reports the truncated input as
            // a SecurityException.
            new PKCS7SignedDataFX(Arrays.copyOf(encoded, 40));
            fail();
        } catch (SecurityException expected) {
        }
    }

    /**
     * Builds DER CMS signed data with one signer and its certificate. A direct signature has no
     * signed attributes, so the signature covers the content itself, and the true flag embeds the
     * content.
     */
    private static byte[] signedData(KeyPair keys, X509Certificate cert, byte[] content, String algorithm) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(GmTestPki.BC).build())
                .setDirectSignature(true).build(new JcaContentSignerBuilder(algorithm).setProvider(GmTestPki.BC).build(keys.getPrivate()), cert));
        generator.addCertificate(new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(cert));
        return generator.generate(new CMSProcessableByteArray(content), true).getEncoded("DER");
    }

    /**
     * Returns the first index where part occurs. There is no not-found exit, so part must be
     * present in data; otherwise copyOfRange throws once i passes data's length.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; ; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
    }

    @Test
    public void infosecProviderReadsTheAppsSm2CertificatesAndSm2Pkcs12() throws Exception {
        // Reads the app's source file, relative to the working directory, and matches quoted
        // Base64 literals that begin with MII. The first two matches, in file order, are used.
        String source = new String(Files.readAllBytes(new File("../src/main/java/Class/IMSHTTP/OkHttpManager.java").toPath()), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("\"(MII[A-Za-z0-9+/=]+)\"").matcher(source);
        CertificateFactory factory = CertificateFactory.getInstance("X.509", "INFOSEC");
        X509Certificate[] certs = new X509Certificate[2];
        // The loop stops after two matches. With fewer, a slot stays null and the verify calls
        // below throw.
        for (int i = 0; i < 2 && matcher.find(); i++) {
            certs[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(matcher.group(1), Base64.NO_WRAP)));
        }
        // The first certificate must be self-signed and the second must be issued by it; certValid
        // returns 0 for that pair.
        certs[0].verify(certs[0].getPublicKey());
        certs[1].verify(certs[0].getPublicKey());
        assertEquals(0, CipherUtil.certValid(certs[1], certs[0]));

        KeyPair keys = GmTestPki.sm2KeyPair();
        X509Certificate cert = GmTestPki.certificate("CN=client", keys, null, keys);
        // A PKCS#12 store is written with Bouncy Castle, using one password for both the key entry
        // and the store, and then read back through INFOSEC.
        KeyStore bc = KeyStore.getInstance("PKCS12", GmTestPki.BC);
        bc.load(null, null);
        bc.setKeyEntry("client", keys.getPrivate(), "123456".toCharArray(), new X509Certificate[]{cert});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        bc.store(p12, "123456".toCharArray());

        KeyStore infosec = KeyStore.getInstance("PKCS12", InfosecProvider.PROVIDER_NAME);
        infosec.load(new ByteArrayInputStream(p12.toByteArray()), "123456".toCharArray());
        JCESM2PrivateKey key = (JCESM2PrivateKey) infosec.getKey("client", "123456".toCharArray());
        // The INFOSEC key yields the same 32-byte scalar as raw.
        assertArrayEquals(raw(keys), key.getD());
        assertEquals(cert, infosec.getCertificate("client"));
    }

    @Test
    public void certificateAndCrlChecks() throws Exception {
        KeyPair caKeys = GmTestPki.sm2KeyPair();
        X509Certificate ca = GmTestPki.certificate("CN=Test CA", caKeys, null, caKeys);
        KeyPair userKeys = GmTestPki.sm2KeyPair();
        X509Certificate user = GmTestPki.certificate("CN=user", userKeys, ca, caKeys);
        // Validity ends one second before now and begins a minute before, so this certificate is
        // already expired.
        X509Certificate expired = GmTestPki.certificate("CN=old", userKeys, ca, caKeys, System.currentTimeMillis() - 1000);
        KeyPair otherKeys = GmTestPki.sm2KeyPair();
        // Names ca as its issuer but is signed with unrelated keys, so its signature cannot verify
        // under ca's key.
        X509Certificate forged = GmTestPki.certificate("CN=user", userKeys, ca, otherKeys);

        // certValid returns 0 for the good certificate, -1 for the expired one and -3 for the
        // forged one.
        assertEquals(0, CipherUtil.certValid(user, ca));
        assertEquals(-1, CipherUtil.certValid(expired, ca));
        assertEquals(-3, CipherUtil.certValid(forged, ca));

        File crlFile = File.createTempFile("test-ca", ".crl");
        try (FileOutputStream out = new FileOutputStream(crlFile)) {
            out.write(GmTestPki.crl(ca, caKeys, BigInteger.valueOf(999)).getEncoded());
        }
        // For a serial that is not listed, checkRevoke returns a date later than now; the CRL's
        // next update is set one day ahead.
        assertTrue(CipherUtil.checkRevoke(crlFile.getPath(), ca, user.getSerialNumber()).after(new java.util.Date()));
        try {
            CipherUtil.checkRevoke(crlFile.getPath(), ca, BigInteger.valueOf(999));
            fail();
        } catch (Exception revoked) {
            assertEquals("ca is REVOKED by it's parent", revoked.getMessage());
        }
        try (FileOutputStream out = new FileOutputStream(crlFile)) {
            // Replaces the file with a CRL signed by other keys, so checking it against ca fails
            // on the signature.
            out.write(GmTestPki.crl(ca, otherKeys).getEncoded());
        }
        try {
            CipherUtil.checkRevoke(crlFile.getPath(), ca, user.getSerialNumber());
            fail();
        } catch (Exception badSignature) {
            assertTrue(badSignature.getMessage().contains("verify signature failed"));
        }
    }
}
