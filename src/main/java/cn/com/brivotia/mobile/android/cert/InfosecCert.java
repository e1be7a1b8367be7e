/*
 * Keeps each user's SM2 key pair, PIN and certificates in a UserKeys record of kind "cert", and
 * turns raw keys and DER bytes into Java key and certificate objects through the BouncyCastle
 * provider. A single-certificate enrollment runs createP10Native, which makes the key pair, saves
 * it under a new PIN and returns a signed request, then importCert, which stores an issued
 * certificate only if its public key equals the saved one. The paired flow adds a protection key
 * in createP10DoubleCert. importDoubleCert unwraps the server's temporary key with it, and
 * importEncCert stores the encryption key and certificate. The class holds no per-user state:
 * methods that touch a user read the record afresh through keys(user).
 */
package cn.com.brivotia.mobile.android.cert;

import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.algorithm.SM4;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 证书与密钥：SM2密钥对在本机按用户保存，PIN码保护其使用；证书由服务端签发后导入。
 */
public class InfosecCert {

    /**
     * One provider instance is passed by object to CertificateFactory, KeyFactory and the content
     * signer, rather than being looked up by name.
     */
    public static final Provider BC = new BouncyCastleProvider();
    /**
     * UserKeys puts records of this kind in the directory "ims_cert"; changing the value points
     * every user at a different directory, where earlier keys are not found.
     */
    static final String KIND = "cert";

    /**
     * Each call loads a separate copy from disk, so changes made through one copy reach another
     * only after save and a new call.
     */
    private static UserKeys keys(String user) {
        return UserKeys.of(KIND, user);
    }

    /** The user name of a request subject "user@device" or "CN=user@device,...". */
    private static String userOf(String dn) {
        // For "CN=alice@dev1,O=x" this keeps "alice@dev1"; a dn without the CN= prefix is used
        // whole, so "alice@dev1" gives the same.
        String cn = dn.startsWith("CN=") ? dn.substring(3).split(",")[0] : dn;
        // Cuts at the last '@', so "a@b@dev1" gives "a@b"; a name with no '@' is kept whole.
        return cn.substring(0, cn.lastIndexOf('@') < 0 ? cn.length() : cn.lastIndexOf('@'));
    }

    /**
     * Records error -1 and returns null instead of throwing, so every caller tests the result for
     * null.
     */
    public static X509Certificate parseCert(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            IMSError.record(-1, "证书解析失败", e);
            return null;
        }
    }

    /** 04||x||y of a certificate's SM2 key */
    public static byte[] rawPublicKey(X509Certificate cert) {
        // The key's bit string is the encoded EC point, and certFor compares exactly these bytes
        // with the stored "pub" value.
        return SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
    }

    public static PrivateKey privateKey(byte[] d) throws Exception {
        // The signum of 1 reads d as an unsigned big-endian number, so a first byte of 0x80 or
        // above is not taken as negative.
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        return KeyFactory.getInstance("EC", BC).generatePrivate(new ECPrivateKeySpec(new BigInteger(1, d), spec));
    }

    public static PublicKey publicKey(byte[] pub) throws Exception {
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        // decodePoint takes the 65-byte uncompressed point that createP10Native stores, and throws
        // on bytes that do not encode a point of this curve.
        return KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(spec.getCurve().decodePoint(pub), spec));
    }

    /** The user's decryption key: the encryption key of a paired certificate, else the signing key. */
    public static byte[] decryptKey(String user) {
        UserKeys keys = keys(user);
        // importEncCert is the only method here that sets encPri, so a user with only a signing
        // certificate decrypts with the signing key.
        return keys.getBytes("encPri") != null ? keys.getBytes("encPri") : keys.getBytes("pri");
    }

    public static byte[] signKey(String user) {
        return keys(user).getBytes("pri");
    }

    /**
     * Removes keys, PIN and certificates together, and returns true when no file remains
     * afterwards.
     */
    public boolean clearData(String user) {
        return keys(user).delete();
    }

    public boolean deleteCertNative(String user) {
        UserKeys keys = keys(user);
        boolean had = keys.get("cert") != null;
        // Returns false without writing when no signing certificate is stored; otherwise it drops
        // both certificates but keeps the keys and PIN, so importCert can certify the same key
        // again.
        return had && keys.put("cert", null).put("encCert", null).save();
    }

    public String getPublicKey(String user) {
        // This is the stored Base64 of the raw 65-byte point, not of a certificate or an encoded
        // key structure.
        return keys(user).get("pub");
    }

    public X509Certificate getCert(String user) {
        byte[] cert = keys(user).getBytes("cert");
        return cert == null ? null : parseCert(cert);
    }

    public String getEncryptCertNative(String user) {
        UserKeys keys = keys(user);
        // Falls back to the signing certificate when no encryption certificate was imported, and
        // certEncryptDataNative relies on this fallback.
        return keys.get("encCert") != null ? keys.get("encCert") : keys.get("cert");
    }

    public byte[] getPublicKeyByCert(String user) {
        X509Certificate cert = getCert(user);
        return cert == null ? null : rawPublicKey(cert);
    }

    public boolean checkCertExist(String user) {
        return keys(user).get("cert") != null;
    }

    public int checkPINNative(String user, String pin) {
        // A wrong PIN is counted and saved by UserKeys as a side effect of this check.
        return keys(user).checkPin(pin);
    }

    /** [0] Base64 PKCS#10, [1] Base64 public key that the server wraps the encryption key for */
    public String[] createP10DoubleCert(String dn, String pin, String alg, int keyLen) {
        String p10 = createP10Native(dn, pin, alg, keyLen, false);
        // A second key pair, apart from the signing pair; only its private half is kept, and
        // importEncCert removes it once it has been used.
        byte[] pri = new byte[32];
        byte[] pub = new byte[65];
        SM2Impl.genKeyPair(pri, pub);
        // Runs after createP10Native has saved, so this fresh copy already holds the new signing
        // keys and only adds protectPri to them.
        keys(userOf(dn)).putBytes("protectPri", pri).save();
        return new String[]{p10, Base64.encodeToString(pub, Base64.NO_WRAP)};
    }

    /** A new SM2 key pair for the subject's user, kept under pin; gives the Base64 PKCS#10 request. */
    public String createP10Native(String dn, String pin, String alg, int keyLen, boolean b) {
        // Only SM2 is accepted, in any letter case; any other value records -2 and returns before
        // a key is made.
        if (!"SM2".equalsIgnoreCase(alg)) {
            IMSError.record(-2, "不支持的证书算法:" + alg, null);
            return null;
        }
        try {
            byte[] pri = new byte[32];
            byte[] pub = new byte[65];
            SM2Impl.genKeyPair(pri, pub);
            // A bare "alice@dev1" becomes "CN=alice@dev1"; a dn that already starts with CN= is
            // used as given, along with any further RDNs.
            X500Name subject = new X500Name(dn.startsWith("CN=") ? dn : "CN=" + dn);
            // The new private key signs the request with SM3withSM2, which shows the server that
            // the requester holds the key being certified.
            byte[] request = new JcaPKCS10CertificationRequestBuilder(subject, publicKey(pub))
                    .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(privateKey(pri))).getEncoded();
            UserKeys keys = keys(userOf(dn));
            // The record is written only after the request is built, so an exception leaves the
            // old keys in place; success replaces the pair, clears both certificates and encPri,
            // and sets the PIN with full tries.
            keys.putBytes("pri", pri).putBytes("pub", pub).put("cert", null).put("encCert", null).put("encPri", null).setPin(pin).save();
            return Base64.encodeToString(request, Base64.NO_WRAP);
        } catch (Exception e) {
            IMSError.record(-3, "生成证书请求失败", e);
            return null;
        }
    }

    /** Certificates of a Base64 PKCS#7 (or of a single Base64 certificate). */
    private static List<X509Certificate> certificates(String p7b) {
        List<X509Certificate> list = new ArrayList<>();
        byte[] der = Base64.decode(p7b, Base64.NO_WRAP);
        try {
            // getMatches(null) returns every certificate in the SignedData. Any exception while
            // reading the container, such as input that is a plain certificate, drops to the
            // single-certificate path, and certificates already added stay in the list.
            for (Object holder : new CMSSignedData(der).getCertificates().getMatches(null)) {
                list.add(parseCert(((org.bouncycastle.cert.X509CertificateHolder) holder).getEncoded()));
            }
        } catch (Exception notPkcs7) {
            // Input that is neither form gives an empty list, which certFor and importEncCert
            // treat as a failure.
            X509Certificate cert = parseCert(der);
            if (cert != null) {
                list.add(cert);
            }
        }
        return list;
    }

    private static X509Certificate certFor(String p7b, byte[] pub) {
        for (X509Certificate cert : certificates(p7b)) {
            // The first certificate whose key matches is returned; a null stored key matches
            // nothing, so importing before createP10Native finds no certificate.
            if (pub != null && Arrays.equals(rawPublicKey(cert), pub)) {
                return cert;
            }
        }
        return null;
    }

    public boolean importCert(String p7b, String user) {
        UserKeys keys = keys(user);
        // The certificate is chosen by its public key, so the order of certificates in the bundle,
        // CA certificates included, does not matter.
        X509Certificate cert = certFor(p7b, keys.getBytes("pub"));
        if (cert == null) {
            IMSError.record(-4, "证书与本机密钥不匹配", null);
            return false;
        }
        try {
            // Only the signing certificate is written here; importEncCert stores the encryption
            // pair.
            return keys.putBytes("cert", cert.getEncoded()).save();
        } catch (Exception e) {
            IMSError.record(-4, "证书导入失败", e);
            return false;
        }
    }

    /**
     * The encryption key comes as SM4-CBC (zero IV) under a temporary key, which comes SM2-encrypted to
     * the protection key of createP10DoubleCert.
     */
    public boolean importDoubleCert(String p7b, String p7dataenc, String encPrivateKey, String tempUKey, String user, String pin) {
        UserKeys keys = keys(user);
        // A wrong PIN costs a try and stops before anything is imported; once importCert succeeds
        // the signing certificate stays saved even if the encryption part then fails.
        if (keys.checkPin(pin) != UserKeys.PIN_OK || !importCert(p7b, user)) {
            return false;
        }
        // Unwraps the temporary SM4 key with the protection private key that createP10DoubleCert
        // saved; importEncCert treats a null key as a failure.
        byte[] tempKey = SM2Impl.decrypt(Base64.decode(tempUKey, Base64.NO_WRAP), keys(user).getBytes("protectPri"));
        return importEncCert(user, p7dataenc, encPrivateKey, tempKey);
    }

    /** The encryption certificate of a pair, and its key, which comes SM4-CBC (zero IV) under tempKey. */
    public boolean importEncCert(String user, String p7dataenc, String encPrivateKey, byte[] tempKey) {
        // With a null tempKey no decryption is tried, and the check below reports error -5.
        byte[] encPri = tempKey == null ? null : new SM4().decryptCBC(Base64.decode(encPrivateKey, Base64.NO_WRAP), tempKey, new byte[16]);
        // The first certificate of this bundle is taken as the encryption certificate.
        List<X509Certificate> encCerts = certificates(p7dataenc);
        if (encPri == null || encCerts.isEmpty()) {
            IMSError.record(-5, "加密证书导入失败", null);
            return false;
        }
        try {
            // protectPri is removed in the same save as the new key, so each protection key
            // unwraps one import.
            return keys(user).putBytes("encPri", encPri).putBytes("encCert", encCerts.get(0).getEncoded()).put("protectPri", null).save();
        } catch (Exception e) {
            IMSError.record(-5, "加密证书导入失败", e);
            return false;
        }
    }

    public boolean changePINNative(String user, String oldPin, String newPin) {
        return keys(user).changePin(oldPin, newPin);
    }

    /** info 0: subject DN; 8: signature algorithm name */
    public String getCertInfoNative(String base64Cert, int info) {
        // Null or empty input returns null without recording anything, while bad DER records -1
        // through parseCert.
        X509Certificate cert = TextUtils.isEmpty(base64Cert) ? null : parseCert(Base64.decode(base64Cert, Base64.NO_WRAP));
        if (cert == null) {
            return null;
        }
        switch (info) {
            case 0:
                // getName gives the RFC 2253 form, such as "CN=alice@dev1".
                return cert.getSubjectX500Principal().getName();
            case 8:
                return cert.getSigAlgName();
            default:
                return null;
        }
    }

    public String getCertInfo(String user, int info) {
        byte[] cert = keys(user).getBytes("cert");
        // Re-encodes the stored DER as Base64 so the user's own certificate goes through the same
        // parsing and info codes.
        return cert == null ? null : getCertInfoNative(Base64.encodeToString(cert, Base64.NO_WRAP), info);
    }

    public byte[] certEncryptDataNative(String user, byte[] data) {
        String cert = getEncryptCertNative(user);
        // Encrypts to the encryption certificate when one is stored, otherwise to the signing
        // certificate.
        return cert == null ? null : sm2EncryptDataNative(Base64.decode(cert, Base64.NO_WRAP), data);
    }

    public byte[] certDecryptCipherNative(String user, String pin, byte[] cipher, boolean b) {
        // A wrong PIN costs a try, records -6 and returns null; the PIN only gates use of the key
        // and takes no part in decryption.
        if (keys(user).checkPin(pin) != UserKeys.PIN_OK) {
            IMSError.record(-6, "PIN码错误", null);
            return null;
        }
        return SM2Impl.decrypt(cipher, decryptKey(user));
    }

    public byte[] sm2EncryptDataNative(byte[] certificate, byte[] data) {
        X509Certificate cert = parseCert(certificate);
        try {
            return cert == null ? null : SM2Impl.encrypt(data, rawPublicKey(cert));
        } catch (Exception e) {
            IMSError.record(-7, "SM2加密失败", e);
            return null;
        }
    }

    public byte[] getPublicKeyWithCertNative(String base64Cert) {
        X509Certificate cert = parseCert(Base64.decode(base64Cert, Base64.NO_WRAP));
        return cert == null ? null : rawPublicKey(cert);
    }
}
