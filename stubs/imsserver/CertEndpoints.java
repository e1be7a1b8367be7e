// Part of the stand-in IMS server: its own SM2 CA (key made at start, kept in memory), certificate
// request/update (with or without a token seed), certificate state, the envelope certificate
// (CN=infosec_256) whose key it holds, online verification of raw, attached and detached signatures, and
// with A18=1 a paired encryption certificate.
package imsserver;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.sign.InfosecSign;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class CertEndpoints {
    public static final BouncyCastleProvider BC = new BouncyCastleProvider();

    public final KeyPair caKeys;
    public final X509Certificate caCert;
    public final KeyPair envelopeKeys;
    public final X509Certificate envelopeCert;
    private final AtomicLong serial = new AtomicLong(2);
    private final ImsServer server;

    CertEndpoints(ImsServer server) throws Exception {
        this.server = server;
        caKeys = sm2KeyPair();
        caCert = issue(new X500Name("CN=IMS Test CA,O=IMS,C=CN"), caKeys.getPublic(), true);
        envelopeKeys = sm2KeyPair();
        envelopeCert = issue(new X500Name("CN=infosec_256"), envelopeKeys.getPublic(), false);

        server.on("/cert/requestCert.do", p -> certificate(p, false));
        server.on("/cert/requestCertAndGetOptKey.do", p -> certificate(p, true));
        server.on("/cert/updateCertAndUpdateOptKey.do", p -> certificate(p, true));
        server.on("/cert/getCertState.do", p -> {
            Map<String, Object> reply = ImsServer.ok();
            reply.put("certstate", server.signedUser(p).certState);
            return reply;
        });
        server.on("/cert/getEncCert.do", p -> {
            Map<String, Object> reply = ImsServer.ok();
            reply.put("encCert", b64(envelopeCert.getEncoded()));
            return reply;
        });
        server.on("/sign/rawVerify.do", p -> {
            X509Certificate cert = certOf(p.get("cert"));
            return verified(cert != null && verifyRaw(cert.getPublicKey(), p.get("plaintext").getBytes(), Base64.getDecoder().decode(p.get("signedtext"))));
        });
        server.on("/sign/attachedVerify.action", p -> verified(verifySigned(p.get("signedtext"), null) != null));
        server.on("/sign/detachedVerify.action", p -> verified(verifySigned(p.get("signedtext"), p.get("plaintext").getBytes()) != null));
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    public static byte[] raw(KeyPair keys) {
        return BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) keys.getPrivate()).getS());
    }

    /** An end-entity certificate of this CA, e.g. a TLCP server's sign or enc certificate. */
    /** names: the subject's alternative names, e.g. the address a TLS server is reached at */
    public X509Certificate issue(String subject, PublicKey key, GeneralName... names) throws Exception {
        return issue(new X500Name(subject), key, false, names);
    }

    X509Certificate issue(X500Name subject, PublicKey key, boolean ca, GeneralName... names) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca ? subject : new X500Name(caCert.getSubjectX500Principal().getName()),
                BigInteger.valueOf(serial.getAndIncrement()), new Date(System.currentTimeMillis() - 60_000),
                new Date(System.currentTimeMillis() + 365L * 86_400_000L), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (names.length > 0) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        }
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(caKeys.getPrivate())));
    }

    static String p7b(X509Certificate... certs) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addCertificates(new JcaCertStore(java.util.Arrays.asList(certs)));
        return b64(generator.generate(new CMSAbsentContent()).getEncoded());
    }

    private Map<String, Object> certificate(Map<String, String> p, boolean withSeed) throws Exception {
        ImsServer.User user = server.signedUser(p);
        String p10 = "1".equals(p.get("flag")) ? server.collab.serverP10(user, p.get("cdata")) : p.get("p10");
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(p10));
        if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(request.getSubjectPublicKeyInfo()))) {
            throw new ImsServer.Refused("300001", "证书请求签名错误");
        }
        PublicKey key = java.security.KeyFactory.getInstance("EC", BC)
                .generatePublic(new java.security.spec.X509EncodedKeySpec(request.getSubjectPublicKeyInfo().getEncoded()));
        X509Certificate cert = issue(request.getSubject(), key, false);
        user.cert = cert;
        user.certState = 0;
        Map<String, Object> reply = ImsServer.ok();
        reply.put("p7b", p7b(cert, caCert));
        if ("1".equals(server.config.get("A18"))) {
            pair(reply, user, request.getSubject(), p.get("protectionpubkey"));
        }
        if (withSeed && p.containsKey("sm2pubkey")) {
            user.seed = new byte[32];
            new java.security.SecureRandom().nextBytes(user.seed);
            reply.put("seed", b64(SM2Impl.encrypt(user.seed, Base64.getDecoder().decode(p.get("sm2pubkey")))));
        }
        return reply;
    }

    /**
     * A paired encryption certificate: its key SM4-CBC (zero IV) under a temporary key, which goes
     * SM2-encrypted to the protection key, or in two-party mode to the user's key with the server's
     * part of the decryption (cdata = d2^-1·C1).
     */
    private void pair(Map<String, Object> reply, ImsServer.User user, X500Name subject, String protectionKey) throws Exception {
        KeyPair enc = sm2KeyPair();
        byte[] tempKey = new byte[16];
        new java.security.SecureRandom().nextBytes(tempKey);
        reply.put("p7dataenc", p7b(issue(subject, enc.getPublic(), false)));
        reply.put("encprivatekey", b64(ImsServer.sm4(true, java.util.Arrays.copyOf(tempKey, 32), raw(enc))));
        byte[] receiver = protectionKey != null ? Base64.getDecoder().decode(protectionKey)
                : InfosecCert.rawPublicKey(user.cert);
        byte[] cipher = SM2Impl.encryptRaw(tempKey, receiver);
        reply.put("tempukey", b64(cipher));
        if (protectionKey == null) {
            reply.put("cdata", b64(SM2Impl.DOMAIN.getCurve().decodePoint(java.util.Arrays.copyOf(cipher, 65))
                    .multiply(user.share.modInverse(SM2Impl.DOMAIN.getN())).normalize().getEncoded(false)));
        }
    }

    /** A Base64 certificate, or the user of that name's certificate */
    private X509Certificate certOf(String cert) {
        if (cert == null) {
            return null;
        }
        ImsServer.User user = server.users.get(cert);
        if (user != null) {
            return user.cert;
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
        } catch (Exception e) {
            return null;
        }
    }

    static boolean verifyRaw(PublicKey key, byte[] plain, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SM3withSM2", BC);
            verifier.initVerify(key);
            verifier.update(plain);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** The signed content if a PKCS#7 (attached, or detached over content) verifies under a certificate of this CA, else null. */
    public byte[] verifySigned(String signedB64, byte[] content) {
        try {
            byte[] der = Base64.getDecoder().decode(signedB64);
            CMSSignedData signed = content == null ? new CMSSignedData(der) : new CMSSignedData(new CMSProcessableByteArray(content), der);
            SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
            X509Certificate cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder);
            cert.verify(caCert.getPublicKey(), BC);
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert))) {
                return null;
            }
            return content != null ? content : (byte[]) signed.getSignedContent().getContent();
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens an envelope made to CN=infosec_256 and checks the signed data inside it: the content, or null. */
    public byte[] openSignedEnvelope(String envelopeB64) {
        byte[] inner = InfosecSign.openEnvelope(envelopeB64, raw(envelopeKeys));
        return inner == null ? null : verifySigned(b64(inner), null);
    }

    private static Map<String, Object> verified(boolean ok) {
        return ok ? ImsServer.ok() : ImsServer.error("300101", "验签失败");
    }
}
