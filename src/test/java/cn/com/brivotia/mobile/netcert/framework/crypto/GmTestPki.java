/*
 * Builds a throwaway PKI for the crypto tests: SM2 keys on sm2p256v1 or 1024-bit RSA keys, X.509
 * v3 certificates and v2 CRLs. It works through a private Bouncy Castle provider instance that is
 * passed explicitly to each call, never added to Security. Certificates take rising serial numbers
 * from a static counter. Certificates and CRLs alike are signed through one helper that picks the
 * algorithm from the signing key's type.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

/** Test PKI made at run time: SM2 (or RSA) keys, certificates and CRLs. */
public final class GmTestPki {
    /**
     * Not registered with Security; tests pass this instance wherever they need Bouncy Castle.
     */
    public static final Provider BC = new BouncyCastleProvider();
    /**
     * Incremented once per certificate, so certificates made in one run get serials 1, 2, 3 and so
     * on.
     */
    private static long serial = 1;

    public static KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    public static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** A certificate for subject's key, signed by issuerKeys (self-signed when issuer is null). */
    public static X509Certificate certificate(String subject, KeyPair subjectKeys, X509Certificate issuer, KeyPair issuerKeys,
                                              long notAfterMillis) throws Exception {
        // A self-signed certificate uses its subject as the issuer name; otherwise the issuer
        // certificate's subject is copied.
        X500Name issuerName = new X500Name(issuer == null ? subject : issuer.getSubjectX500Principal().getName());
        // Validity starts a minute before now, so the certificate is valid at once, and ends at
        // notAfterMillis.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial++),
                new Date(System.currentTimeMillis() - 60_000), new Date(notAfterMillis), new X500Name(subject), subjectKeys.getPublic());
        // Basic constraints are marked critical and allow CA use only for self-signed
        // certificates.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(builder.build(signer(issuerKeys)));
    }

    public static X509Certificate certificate(String subject, KeyPair subjectKeys, X509Certificate issuer, KeyPair issuerKeys) throws Exception {
        // Default validity is one day: 86,400,000 ms is 24 hours.
        return certificate(subject, subjectKeys, issuer, issuerKeys, System.currentTimeMillis() + 86_400_000L);
    }

    public static X509CRL crl(X509Certificate issuer, KeyPair issuerKeys, BigInteger... revoked) throws Exception {
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(issuer.getSubjectX500Principal().getName()), new Date());
        builder.setNextUpdate(new Date(System.currentTimeMillis() + 86_400_000L));
        for (BigInteger serialNumber : revoked) {
            // Each listed serial is revoked as of now with reason code 0.
            builder.addCRLEntry(serialNumber, new Date(), 0);
        }
        return new JcaX509CRLConverter().setProvider(BC).getCRL(builder.build(signer(issuerKeys)));
    }

    private static org.bouncycastle.operator.ContentSigner signer(KeyPair keys) throws Exception {
        // RSA keys sign with SHA256withRSA; any other key algorithm, such as the EC keys from
        // sm2KeyPair, gets SM3withSM2.
        String algorithm = keys.getPrivate().getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SM3withSM2";
        return new JcaContentSignerBuilder(algorithm).setProvider(BC).build(keys.getPrivate());
    }
}
