/*
 * Signs with a user's stored SM2 key after a PIN check, wraps raw signatures in DER PKCS#7
 * SignedData, verifies that structure, and makes or opens digital envelopes. signedData assembles
 * SignedData by hand from a certificate and a ready raw signature. verifySignedData reads the same
 * layout by fixed positions, finds the signer certificate by issuer and serial, and checks the raw
 * signature over the content. Failures are recorded through IMSError with a code per operation and
 * reported as null or false. The sign-and-envelope methods chain signing, signedData and envelope.
 */
package cn.com.brivotia.mobile.android.sign;

import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.Jointer;
import cn.com.brivotia.mobile.android.algorithm.SM2;
import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.cert.UserKeys;
import cn.com.brivotia.mobile.algorithm.PKCS7EnvelopUtil;
import cn.com.brivotia.mobile.algorithm.SM4;
import cn.com.brivotia.mobile.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

/**
 * 签名、验签（裸签名与PKCS#7附原文/不附原文）和数字信封，算法为SM3withSM2（默认用户标识）与SM4。
 * PKCS#7签名不带签名属性，信封为 PKCS7EnvelopUtil 的国密信封。
 */
public class InfosecSign {

    /**
     * PKCS#7 content types for plain data and for SignedData.
     */
    private static final ASN1ObjectIdentifier DATA = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
    private static final ASN1ObjectIdentifier SIGNED_DATA = new ASN1ObjectIdentifier("1.2.840.113549.1.7.2");
    /**
     * SM3 digest and SM3withSM2 signature algorithm identifiers, encoded without parameters.
     */
    private static final AlgorithmIdentifier SM3 = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.401"));
    private static final AlgorithmIdentifier SM3_WITH_SM2 = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
    /**
     * Signer ID bytes from SM2Id for the label "SIGN", computed once and passed to SM2 signing in
     * signNative.
     */
    private static final byte[] ID = SM2Id.getSignId("SIGN").getBytes();

    /**
     * The PIN is checked against this user's "cert" namespace. Any status other than PIN_OK
     * records -6.
     */
    private static boolean pinOk(String user, String pin) {
        if (UserKeys.of("cert", user).checkPin(pin) != UserKeys.PIN_OK) {
            IMSError.record(-6, "PIN码错误", null);
            return false;
        }
        return true;
    }

    public String signNative(byte[] src, String user, String pin, String x) {
        byte[] key = InfosecCert.signKey(user);
        // The key is fetched before the PIN is checked. A user with no signing key gets null with
        // no PIN check and no -6 record.
        if (key == null || !pinOk(user, pin)) {
            return null;
        }
        return new SM2().sign(key, src, ID);
    }

    /** hash is the digest the signature is made over */
    public String signHashNative(byte[] hash, String user, String pin, String alg) {
        byte[] key = InfosecCert.signKey(user);
        if (key == null || !pinOk(user, pin)) {
            return null;
        }
        // The hash goes straight to SM2Impl.signHash, without the ID that signNative passes.
        return Base64.encodeToString(SM2Impl.signHash(hash, key), Base64.NO_WRAP);
    }

    private static String signedData(byte[] content, String certB64, String rawSig) {
        try {
            // The certificate is re-parsed into the BouncyCastle structure, which supplies the
            // issuer, the serial and the encoding.
            X509Certificate cert = InfosecCert.parseCert(Base64.decode(certB64, Base64.NO_WRAP));
            Certificate structure = Certificate.getInstance(cert.getEncoded());
            // SignerInfo holds, in order: version 1, issuer and serial, digest algorithm,
            // signature algorithm and signature. It has no authenticated attributes, so under
            // PKCS#7 the signature is checked directly over the content.
            ASN1EncodableVector signer = new ASN1EncodableVector();
            signer.add(new ASN1Integer(1));
            signer.add(new IssuerAndSerialNumber(structure.getIssuer(), structure.getSerialNumber().getValue()));
            signer.add(SM3);
            signer.add(SM3_WITH_SM2);
            signer.add(new DEROctetString(Base64.decode(rawSig, Base64.NO_WRAP)));
            ASN1EncodableVector encap = new ASN1EncodableVector();
            encap.add(DATA);
            // With null content, encapContentInfo holds only its type, which gives a detached
            // signature. Otherwise the content goes in an explicit [0] OCTET STRING.
            if (content != null) {
                encap.add(new DERTaggedObject(true, 0, new DEROctetString(content)));
            }
            ASN1EncodableVector signed = new ASN1EncodableVector();
            signed.add(new ASN1Integer(1));
            signed.add(new DERSet(SM3));
            signed.add(new DERSequence(encap));
            // The signer certificate goes in the implicit [0] certificates field. This yields a
            // version 1 SignedData with one digest algorithm and one signer.
            signed.add(new DERTaggedObject(false, 0, new DERSet(structure)));
            signed.add(new DERSet(new DERSequence(signer)));
            ASN1EncodableVector info = new ASN1EncodableVector();
            info.add(SIGNED_DATA);
            // ContentInfo wraps SignedData in explicit [0]. The output is DER, Base64-encoded
            // without line breaks.
            info.add(new DERTaggedObject(true, 0, new DERSequence(signed)));
            return Base64.encodeToString(new DERSequence(info).getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            IMSError.record(-8, "PKCS#7编码失败", e);
            return null;
        }
    }

    public String makeAttachedSignNative(byte[] src, String certB64, String rawSig, String x) {
        // A null raw signature returns null without a -8 record.
        return rawSig == null ? null : signedData(src, certB64, rawSig);
    }

    public String makeDetachedSignNative(String certB64, String rawSig, String x) {
        return rawSig == null ? null : signedData(null, certB64, rawSig);
    }

    public boolean rawVerifyNative(byte[] plain, String user, String signedB64, String certInfo8) {
        X509Certificate cert = new InfosecCert().getCert(user);
        // The user's stored certificate supplies the public key. With no certificate the result is
        // false.
        return cert != null && new SM2().verify(plain, InfosecCert.rawPublicKey(cert), Base64.decode(signedB64, Base64.NO_WRAP));
    }

    /** The signer certificate (Base64) if the PKCS#7 signature over content (or its own content) verifies, else null. */
    private static String verifySignedData(byte[] content, String signedB64, boolean attached) {
        try {
            ASN1Sequence info = ASN1Sequence.getInstance(Base64.decode(signedB64, Base64.NO_WRAP));
            // Elements are read by the positions signedData writes: SignedData is element 1 of
            // ContentInfo, encapContentInfo is element 2, and certificates is element 3. The
            // signer set is taken from the last element. Layouts that differ usually throw, which
            // records -9 and returns null.
            ASN1Sequence signed = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(info.getObjectAt(1)).getExplicitBaseObject());
            ASN1Sequence encap = ASN1Sequence.getInstance(signed.getObjectAt(2));
            if (attached) {
                // In attached mode the embedded octets replace the content argument; detached mode
                // uses the caller's content.
                content = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(encap.getObjectAt(1)).getExplicitBaseObject()).getOctets();
            }
            ASN1Set certs = ASN1Set.getInstance(ASN1TaggedObject.getInstance(signed.getObjectAt(3)), false);
            // Only the first SignerInfo in the set is checked.
            ASN1Sequence signer = ASN1Sequence.getInstance(ASN1Set.getInstance(signed.getObjectAt(signed.size() - 1)).getObjectAt(0));
            IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(signer.getObjectAt(1));
            byte[] sig = ASN1OctetString.getInstance(signer.getObjectAt(4)).getOctets();
            for (int i = 0; i < certs.size(); i++) {
                Certificate cert = Certificate.getInstance(certs.getObjectAt(i));
                // The first certificate that matches the signer's issuer and serial decides the
                // result. If none matches, the loop ends and null is returned without a record.
                if (cert.getIssuer().equals(id.getName()) && cert.getSerialNumber().getValue().equals(id.getSerialNumber().getValue())) {
                    // The public key bit string of the matched certificate gives the raw SM2
                    // public key used for the check.
                    byte[] pub = cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
                    return new SM2().verify(content, pub, sig) ? Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP) : null;
                }
            }
        } catch (Exception e) {
            IMSError.record(-9, "PKCS#7验签失败", e);
        }
        return null;
    }

    public String detachedVerifyNative(byte[] plain, String signedB64) {
        return verifySignedData(plain, signedB64, false);
    }

    public String attachedVerifyNative(String signedB64) {
        try {
            ASN1Sequence info = ASN1Sequence.getInstance(Base64.decode(signedB64, Base64.NO_WRAP));
            ASN1Sequence signed = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(info.getObjectAt(1)).getExplicitBaseObject());
            // The embedded content is pulled out here as well, because verifySignedData returns
            // only the certificate. It is decoded as UTF-8 when the check passes.
            byte[] content = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(ASN1Sequence.getInstance(signed.getObjectAt(2)).getObjectAt(1))
                    .getExplicitBaseObject()).getOctets();
            return verifySignedData(null, signedB64, true) == null ? null : new String(content, StandardCharsets.UTF_8);
        } catch (Exception e) {
            IMSError.record(-9, "PKCS#7验签失败", e);
            return null;
        }
    }

    /** Opens a PKCS7EnvelopUtil envelope with the recipient's SM2 private key. */
    public static byte[] openEnvelope(String envelopeB64, byte[] priKey) {
        try {
            ASN1Sequence enveloped = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(
                    ASN1Sequence.getInstance(Base64.decode(envelopeB64, Base64.NO_WRAP)).getObjectAt(1)).getExplicitBaseObject());
            ASN1Sequence recipient = ASN1Sequence.getInstance(ASN1Set.getInstance(enveloped.getObjectAt(1)).getObjectAt(0));
            // Element 3 of the recipient holds the SM2-encrypted SM4 key. If decryption yields
            // null, the method returns null without a -10 record.
            byte[] key = SM2Impl.decrypt(ASN1OctetString.getInstance(recipient.getObjectAt(3)).getOctets(), priKey);
            ASN1Sequence content = ASN1Sequence.getInstance(enveloped.getObjectAt(2));
            // The SM4-CBC IV is the OCTET STRING parameter of the content encryption algorithm,
            // and the ciphertext is the implicit [0] field.
            byte[] iv = ASN1OctetString.getInstance(AlgorithmIdentifier.getInstance(content.getObjectAt(1)).getParameters()).getOctets();
            byte[] cipher = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(content.getObjectAt(2)), false).getOctets();
            return key == null ? null : new SM4().decryptCBC(cipher, key, iv);
        } catch (Exception e) {
            IMSError.record(-10, "打开数字信封失败", e);
            return null;
        }
    }

    private static String envelope(byte[] data, String certB64) {
        try {
            return PKCS7EnvelopUtil.generateEnvelop(data, certB64);
        } catch (Exception e) {
            IMSError.record(-11, "制作数字信封失败", e);
            return null;
        }
    }

    /** senderSign enveloped to the user's (encryption) certificate */
    public String makeEnvelopeNative(String user, String alg, byte[] senderSign, boolean type) {
        // The encryption certificate comes from InfosecCert. Without one, null is returned and
        // nothing is recorded here.
        String cert = new InfosecCert().getEncryptCertNative(user);
        return cert == null ? null : envelope(senderSign, cert);
    }

    public byte[] openEnvelopeNative(String alg, String user, String envelope, boolean type) {
        byte[] key = InfosecCert.decryptKey(user);
        // Takes no PIN: the decryption key is used as soon as InfosecCert returns one.
        return key == null ? null : openEnvelope(envelope, key);
    }

    public String externalMakeEnvelopeNative(String user, String sign, byte[] certificate) {
        // The sign string is enveloped as its UTF-8 bytes. The certificate bytes are
        // Base64-encoded for PKCS7EnvelopUtil.
        return envelope(sign.getBytes(StandardCharsets.UTF_8), Base64.encodeToString(certificate, Base64.NO_WRAP));
    }

    public byte[] externalOpenEnvelopeNative(String user, String envelope, String pin, String senderPubKey) {
        byte[] key = InfosecCert.decryptKey(user);
        // Key presence is checked before the PIN, so a missing key returns null with no -6 record.
        return key == null || !pinOk(user, pin) ? null : openEnvelope(envelope, key);
    }

    /** data signed by the user (attached PKCS#7), then enveloped to the receiver's certificate */
    public String makeSignAndEnvelopeNative(String alg, String user, String pin, String receiverCert, byte[] data, String oid) {
        // Signing comes first, so a wrong PIN or a missing key ends the call here. The certificate
        // must also be both returned by getCert and stored as "cert".
        String raw = signNative(data, user, pin, null);
        String cert = new InfosecCert().getCert(user) == null ? null : UserKeys.of("cert", user).get("cert");
        if (raw == null || cert == null) {
            return null;
        }
        String signed = signedData(data, cert, raw);
        // The DER bytes of SignedData are enveloped, not its Base64 text.
        return signed == null ? null : envelope(Base64.decode(signed, Base64.NO_WRAP), receiverCert);
    }

    /** makeSignAndEnvelopeNative with the collaborative signature; the server's half comes through jointer's xtsignCallback. */
    public String makeXTSignAndEnvelopeNative(String alg, String user, String pin, String receiverCert, byte[] data, String oid, Jointer jointer) {
        String cert = new InfosecCert().getCert(user) == null ? null : UserKeys.of("cert", user).get("cert");
        if (cert == null) {
            return null;
        }
        try {
            // init[1] is sent to the server through the callback, and init[0] is kept for
            // signFinalNative.
            byte[][] init = jointer.signPlainInitNative(0, data, Base64.encodeToString(new InfosecCert().getPublicKeyByCert(user), Base64.NO_WRAP));
            // xtsignCallback is reached by reflection with setAccessible. Any reflection error
            // records -12 and returns null.
            Method callback = Jointer.class.getDeclaredMethod("xtsignCallback", byte[].class);
            callback.setAccessible(true);
            String answer = (String) callback.invoke(jointer, (Object) init[1]);
            // A null callback answer counts as no reply from the server, and the final step is
            // skipped.
            if (answer == null) {
                IMSError.record(-12, "协同签名失败:服务端无应答", null);
                return null;
            }
            // The raw signature from signFinalNative then goes through the same signedData and
            // envelope steps as makeSignAndEnvelopeNative.
            String raw = jointer.signFinalNative(user, null, 0, pin, init[0], answer, true);
            String signed = raw == null ? null : signedData(data, cert, raw);
            return signed == null ? null : envelope(Base64.decode(signed, Base64.NO_WRAP), receiverCert);
        } catch (ReflectiveOperationException e) {
            IMSError.record(-12, "协同签名失败", e);
            return null;
        }
    }
}
