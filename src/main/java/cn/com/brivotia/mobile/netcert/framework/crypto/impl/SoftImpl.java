/*
 * Software crypto engine for RSA and SM2 that keeps its keys in files named after a key index: RSA
 * keys in keyIdx.jks, SM2 keys as a password-encrypted keyIdx.pri plus a DER-encoded keyIdx.pub.
 * exportPublicKey loads a public key from these files or, when none exists, generates a fresh
 * pair, writes the files and seeds the caches, so a later sign or asymDec with the same index and
 * password is served from memory. Private keys are cached per index and password, public keys per
 * index only, in four maps that clearCache empties. The encrypt, decrypt, sign, verify and wrap
 * methods pick RSA or SM2 by an algorithm string or by the key's reported algorithm, and wrap
 * their failures in CryptoException.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto.impl;

import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.mobile.netcert.framework.crypto.CipherUtil;
import cn.com.brivotia.mobile.netcert.framework.crypto.CryptoException;
import cn.com.brivotia.mobile.netcert.framework.crypto.IHSM;
import cn.com.brivotia.mobile.netcert.framework.crypto.WrapedEncKeyByUser;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;
import cn.com.brivotia.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class SoftImpl implements IHSM
{
    static {
        // Runs once, when the class loads, so the provider is installed before any getInstance
        // call below names "INFOSEC".
        Security.addProvider(new InfosecProvider());
    }

    // for RSA
    private String alias = "infosec";
    /**
     * Decrypted RSA private keys, keyed by cacheKey, so the same index opened with a different
     * password is a separate entry.
     */
    private Map<String, PrivateKey> priMap = new HashMap<String, PrivateKey>();
    /**
     * RSA public keys keyed by the bare index, so once cached they are returned without any
     * password.
     */
    private Map<String, PublicKey> pubMap = new HashMap<String, PublicKey>();

    // for SM2
    private Map<String, byte[]> SM2priMap = new HashMap<String, byte[]>();
    /**
     * SM2 public keys by bare index; SM2priMap above holds raw, already decrypted private key
     * bytes under cacheKey.
     */
    private Map<String, PublicKey> SM2pubMap = new HashMap<String, PublicKey>();

    /**
     * After this, every lookup goes back to the key files and needs the password again.
     */
    public void clearCache()
    {
        priMap.clear();
        pubMap.clear();

        SM2priMap.clear();
        SM2pubMap.clear();
    }

    // a cached private key is found only under the password it was opened with
    private static String cacheKey(String keyIdx, char[] pwd)
    {
        // The password chars become bytes through String.getBytes with the platform charset, then
        // an SM3 digest. BigInteger with signum 1 reads the digest as a positive number, and
        // toString(16) drops leading zero digits. For example, index "k1" with a digest starting
        // 0x0A gives "k1/a…", not "k1/0a…".
        return keyIdx + "/" + new java.math.BigInteger(1, CipherUtil.hash("SM3", new String(pwd).getBytes())).toString(16);
    }

    // for SM2
    public byte[] getSM2PrivateKey(String keyIdx, String SIGNorENC, char[] pwd) throws Exception
    {

        // On a miss, the whole .pri file is read and decrypted with the password, and the plain
        // key bytes are cached under this index and password.
        if (!SM2priMap.containsKey(cacheKey(keyIdx, pwd))) {

            // get from pri file
            File pri = new File(keyIdx + ".pri");
            // A missing file is reported as CryptoException naming the index; unlike
            // exportPublicKey, nothing is generated here.
            if (!pri.exists())
                throw new CryptoException(keyIdx + " NOT found.");

            FileInputStream fis = new FileInputStream(pri);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();

            // decrypt
            data = CipherUtil.PBEdecrypt(pwd, data);

            // cache
            SM2priMap.put(cacheKey(keyIdx, pwd), data);

        }

        // Returns the array stored in the map, so every caller with the same index and password
        // receives the same byte array.
        return SM2priMap.get(cacheKey(keyIdx, pwd));

    }

    // for RSA
    private PrivateKey getRsaPrivateKey(String keyIdx, String SIGNorENC, char[] pwd) throws Exception
    {
        // The password serves both as the JKS store password and as the entry password of the
        // fixed alias, so the two must match.
        if (!priMap.containsKey(cacheKey(keyIdx, pwd))) {

            // get from jks
            File jks = new File(keyIdx + ".jks");
            if (!jks.exists())
                throw new CryptoException(keyIdx + " NOT found.");
            FileInputStream jfi = new FileInputStream(jks);

            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(jfi, pwd);

            // for RSA jks
            PrivateKey key = (PrivateKey)ks.getKey(alias, pwd);

            // cache the private key
            priMap.put(cacheKey(keyIdx, pwd), key);

            // close the file
            jfi.close();

        }
        return priMap.get(cacheKey(keyIdx, pwd));
    }

    /**
     * SM2orRSA must be exactly "RSA" or "SM2" (case-sensitive here, unlike exportPublicKey);
     * anything else throws "NOT support".
     */
    public byte[] asymDec(byte[] data, String keyIdx, String SM2orRSA, char[] pwd) throws CryptoException
    {

        byte[] result = null;

        // for RSA
        if ("RSA".equals(SM2orRSA)) {

            try {
                PrivateKey key = this.getRsaPrivateKey(keyIdx, "ENC", pwd);
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
                c.init(Cipher.DECRYPT_MODE, key);
                // An RSA cipher buffers what update receives, and doFinal returns the whole
                // plaintext, so update's return value is not needed.
                c.update(data);
                result = c.doFinal();
            } catch (Exception e) {
                throw new CryptoException(e);
            }

            // for SM2
        } else if ("SM2".equals(SM2orRSA)) {

            try {
                byte[] prikey = getSM2PrivateKey(keyIdx, "ENC", pwd);

                result = SM2Impl.decrypt(data, prikey);
            } catch (Exception e) {
                throw new CryptoException(e);
            }

            // SM2Impl.decrypt reports failure by returning null; turning that into an exception
            // means callers never get null back.
            if (result == null)
                throw new CryptoException("sm2 decryption fail");

        } else
            throw new CryptoException(SM2orRSA + " NOT support");

        return result;
    }

    /**
     * Same as the SM2 branch of asymDec, but the raw private key bytes come from the caller, with
     * no file or cache lookup.
     */
    public byte[] sm2Decrypt(byte[] data, byte[] prikey, String SM2orRSA) throws CryptoException
    {

        byte[] result = null;

        // for SM2
        if ("SM2".equals(SM2orRSA)) {

            try {
                result = SM2Impl.decrypt(data, prikey);
            } catch (Exception e) {
                throw new CryptoException(e);
            }

            if (result == null)
                throw new CryptoException("sm2 decryption fail");

        } else
            throw new CryptoException(SM2orRSA + " NOT support");

        return result;
    }

    /**
     * Chooses by the key's own algorithm name: a key reporting "EC" is converted to raw bytes and
     * encrypted with SM2, "RSA" uses PKCS#1 v1.5 padding, and any other name throws.
     */
    public byte[] asymEnc(byte[] data, PublicKey pukKey) throws CryptoException
    {
        // for SM2
        if ("EC".equals(pukKey.getAlgorithm())) {
            try {
                return SM2Impl.encrypt(data, CipherUtil.sm2PublicKeyToByte(pukKey));
            } catch (Exception e1) {
                throw new CryptoException(e1);
            }
        } else if ("RSA".equals(pukKey.getAlgorithm())) {
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
                c.init(Cipher.ENCRYPT_MODE, pukKey);
                c.update(data);
                return c.doFinal();
            } catch (Exception e) {
                throw new CryptoException(e);
            }
        } else {
            throw new CryptoException(
                    "public key Alg[" + pukKey.getAlgorithm() + "] is NOT support");
        }
    }

    /**
     * Nothing to set up; keys are loaded lazily on first use and cached.
     */
    public void init() throws CryptoException
    {

    }

    public void release() throws CryptoException
    {

    }

    /**
     * Lookup order for either algorithm is memory cache, then key file, then generation of a new
     * pair that is written to disk and cached. The algorithm name is matched ignoring case.
     */
    public PublicKey exportPublicKey(String SM2orRSA, String SIGNorENC, String keyIdx,
            int keyWidth, char[] pwd) throws CryptoException
    {

        try {
            PublicKey key = null;

            // for RSA
            if ("RSA".equalsIgnoreCase(SM2orRSA)) {

                // Because the cache is keyed by index alone, a cached public key is returned
                // whatever pwd is passed.
                if (!pubMap.containsKey(keyIdx)) {

                    // get from jks
                    File jks = new File(keyIdx + ".jks");

                    if (jks.exists()) {

                        FileInputStream jfi = new FileInputStream(jks);
                        KeyStore ks = KeyStore.getInstance("JKS");
                        ks.load(jfi, pwd);
                        jfi.close();

                        // for RSA jks
                        Certificate cert = ks.getCertificate(alias);
                        key = cert.getPublicKey();

                        // cache the public key
                        pubMap.put(keyIdx, key);

                    } else {

                        // keyWidth is used as the RSA modulus size. A JKS key entry needs a
                        // certificate chain, so the new pair is stored with a self-signed
                        // certificate.
                        KeyPairGenerator kpg = java.security.KeyPairGenerator
                                .getInstance("RSA", "INFOSEC");
                        kpg.initialize(keyWidth, new SecureRandom());
                        KeyPair keyPair = kpg.generateKeyPair();

                        PrivateKey prikey = keyPair.getPrivate();
                        key = keyPair.getPublic();

                        // generate certificate
                        X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
                        // Fixed certificate contents: serial 1, subject and issuer both "cn=test",
                        // and validity start and end both set to the generation time.
                        v3CertGen.setSerialNumber(new java.math.BigInteger("1"));
                        v3CertGen.setSubjectDN(new cn.com.brivotia.asn1.x509.X509Name("cn=test"));
                        v3CertGen.setIssuerDN(new cn.com.brivotia.asn1.x509.X509Name("cn=test"));// 同所使用者名称
                        v3CertGen.setNotBefore(new java.util.Date());
                        v3CertGen.setNotAfter(new java.util.Date());
                        v3CertGen.setPublicKey(key);
                        v3CertGen.setSignatureAlgorithm("SHA1withRSA");

                        X509Certificate cert = v3CertGen.generate(prikey);

                        // store key and cert into jks
                        KeyStore ks = KeyStore.getInstance("JKS");
                        ks.load(null, null);
                        // The entry uses the same pwd as the store, which is what getRsaPrivateKey
                        // supplies when it reloads the file.
                        ks.setKeyEntry(alias, prikey, pwd, new Certificate[] {cert});
                        FileOutputStream fos = new FileOutputStream(jks);
                        ks.store(fos, pwd);
                        fos.close();

                        // cache the public key
                        pubMap.put(keyIdx, key);
                        // cache the private key
                        priMap.put(cacheKey(keyIdx, pwd), prikey);
                    }

                    // cache in memory
                } else {
                    key = pubMap.get(keyIdx);
                }

                // for SM2
            } else if ("SM2".equalsIgnoreCase(SM2orRSA)) {
                if (!SM2pubMap.containsKey(keyIdx)) {
                    File pub = new File(keyIdx + ".pub");
                    if (pub.exists()) {

                        // get from pub file
                        FileInputStream fis = new FileInputStream(pub);
                        byte[] data = new byte[fis.available()];
                        fis.read(data);
                        fis.close();

                        // The .pub file holds a DER SubjectPublicKeyInfo, which the INFOSEC EC
                        // KeyFactory parses into a PublicKey.
                        java.security.spec.X509EncodedKeySpec pubKeySpec = new java.security.spec.X509EncodedKeySpec(
                                data);
                        PublicKey key2 = KeyFactory.getInstance("EC", "INFOSEC")
                                .generatePublic(pubKeySpec);

                        // cache the public key
                        SM2pubMap.put(keyIdx, key2);

                        key = key2;

                    } else {

                        // generate
                        byte[] pri = new byte[32];
                        byte[] pub_pair = new byte[65];
                        // Fills the 32-byte private and 65-byte public buffers allocated just
                        // above.
                        SM2Impl.genKeyPair(pri, pub_pair);

                        // encrypt the pri
                        byte[] pri_enc = CipherUtil.PBEencrypt(pwd, pri);

                        // store into pri file
                        File priv = new File(keyIdx + ".pri");
                        // Only the password-encrypted private bytes reach disk; getSM2PrivateKey
                        // reverses this with PBEdecrypt.
                        FileOutputStream fos = new FileOutputStream(priv);
                        fos.write(pri_enc);
                        fos.close();

                        // encode
                        // AlgID OID 1.2.840.10045.2.1, AlgParams OID 1.2.156.10197.1.301
                        AlgorithmIdentifier aid = new AlgorithmIdentifier(
                                new DERObjectIdentifier("1.2.840.10045.2.1"),
                                new DERObjectIdentifier("1.2.156.10197.1.301"));

                        // Wraps the raw public bytes with the algorithm identifier above, giving
                        // the same format the read branch parses.
                        SubjectPublicKeyInfo spinfo = new SubjectPublicKeyInfo(aid, pub_pair);
                        byte[] encPub = spinfo.getEncoded();

                        // store into pub file
                        FileOutputStream fos1 = new FileOutputStream(pub);
                        fos1.write(encPub);
                        fos1.close();

                        java.security.spec.X509EncodedKeySpec pubKeySpec = new java.security.spec.X509EncodedKeySpec(
                                encPub);
                        // Reparsing the encoding yields the same kind of PublicKey as a load from
                        // an existing file. The private cache gets the unencrypted bytes, the same
                        // form getSM2PrivateKey stores after decrypting.
                        PublicKey key2 = KeyFactory.getInstance("EC", "INFOSEC")
                                .generatePublic(pubKeySpec);

                        // cache the private key
                        SM2priMap.put(cacheKey(keyIdx, pwd), pri);

                        // cache the public key
                        SM2pubMap.put(keyIdx, key2);

                        key = key2;
                    }

                    // cache in memory
                } else {
                    key = SM2pubMap.get(keyIdx);
                }
            } else {
                // Caught by the outer handler and wrapped in a second CryptoException whose cause
                // is this one.
                throw new CryptoException(SM2orRSA + " NOT support.");
            }

            return key;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * RSA names are accepted as JCA names or PKCS OID strings, compared ignoring case, and mapped
     * to a canonical JCA name; "1.3.14.3.2.3" is matched exactly and mapped to MD5withRSA.
     */
    public boolean verify(byte[] inData, byte[] sig, PublicKey pukKey, String signAlg, String id)
            throws CryptoException
    {

        boolean result = false;

        // for RSA
        try {

            if (signAlg != null && (signAlg.equalsIgnoreCase("SHA1withRSA")
                    || signAlg.equalsIgnoreCase(
                            cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())
                    || signAlg.equalsIgnoreCase("SHA256withRSA") || signAlg.equalsIgnoreCase(
                            cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers.sha256WithRSAEncryption
                                    .getId())
                    || signAlg.equalsIgnoreCase("MD5withRSA") || signAlg.equalsIgnoreCase(
                            cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers.md5WithRSAEncryption
                                    .getId())
                    || signAlg.equals("1.3.14.3.2.3"))) {

                String signAlg2 = "";
                if (signAlg.equalsIgnoreCase("SHA256withRSA") || signAlg.equalsIgnoreCase(
                        cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers.sha256WithRSAEncryption
                                .getId())) {
                    signAlg2 = "SHA256withRSA";
                } else if (signAlg.equalsIgnoreCase("SHA1withRSA") || signAlg.equalsIgnoreCase(
                        cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers.sha1WithRSAEncryption
                                .getId())) {
                    signAlg2 = "SHA1withRSA";
                } else if (signAlg.equalsIgnoreCase("MD5withRSA") || signAlg.equalsIgnoreCase(
                        cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers.md5WithRSAEncryption
                                .getId())
                        || signAlg.equals("1.3.14.3.2.3")) {
                    signAlg2 = "MD5withRSA";
                } else {
                    signAlg2 = "SHA1withRSA";
                }

                Signature signature = Signature.getInstance(signAlg2, "INFOSEC");

                signature.initVerify(pukKey);
                signature.update(inData);
                result = signature.verify(sig);

                // for SM2
            } else if ((signAlg != null && signAlg.equalsIgnoreCase("SM3withSM2"))
                    || signAlg.equals("1.2.156.10197.1.501")) {
                // With a non-empty id, the digest is SM3WithId over the data, the id bytes and the
                // public key; otherwise it is plain SM3 of the data. The signer must use the same
                // id for verifyHash to succeed.
                byte[] hash = id != null && id.length() > 0 ? CipherUtil.SM3WithId(inData, id.getBytes(), pukKey)
                        : CipherUtil.hash("SM3", inData);
                result = SM2Impl.verifyHash(hash, sig, CipherUtil.sm2PublicKeyToByte(pukKey));
            } else
                throw new CryptoException(signAlg + " NOT support.");

        } catch (Exception e) {
            throw new CryptoException(e);
        }

        return result;
    }

    /**
     * Only SHA1withRSA and SHA256withRSA (by name or OID) are accepted for RSA; the MD5 forms that
     * verify accepts are rejected here.
     */
    public byte[] sign(String keyIdx, int keyWidth, char[] pwd, byte[] inData, String signAlg,
            String id) throws CryptoException
    {

        byte[] result = null;

        try {

            // for RSA
            if (signAlg != null && (signAlg.equalsIgnoreCase("SHA1withRSA")
                    || signAlg.equalsIgnoreCase(
                            cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())
                    || signAlg.equalsIgnoreCase("SHA256withRSA") || signAlg.equalsIgnoreCase(
                            cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers.sha256WithRSAEncryption
                                    .getId()))) {

                String signAlg2 = "";
                if (signAlg.equalsIgnoreCase("SHA256withRSA") || signAlg.equalsIgnoreCase(
                        cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers.sha256WithRSAEncryption
                                .getId())) {
                    signAlg2 = "SHA256withRSA";
                } else {
                    signAlg2 = "SHA1withRSA";
                }

                Signature signature = Signature.getInstance(signAlg2, "INFOSEC");

                // Comes from the existing .jks file; a missing file throws and no key is
                // generated.
                PrivateKey key = getRsaPrivateKey(keyIdx, "SIGN", pwd);

                signature.initSign(key);
                signature.update(inData);
                result = signature.sign();

                // for SM2
            } else if (signAlg != null && (signAlg.equalsIgnoreCase("SM3withSM2")
                    || signAlg.equals("1.2.156.10197.1.501"))) {
                byte[] hash;
                // exportPublicKey runs before getSM2PrivateKey. If no SM2 files exist, it
                // generates and caches a pair, and getSM2PrivateKey then finds the new private key
                // in the cache. Without an id no such call happens, so a missing .pri throws "NOT
                // found".
                if (id != null && id.length() > 0)
                    hash = CipherUtil.SM3WithId(inData, id.getBytes(),
                            exportPublicKey("SM2", "SIGN", keyIdx, 256, pwd));
                else
                    hash = CipherUtil.hash("SM3", inData);
                result = SM2Impl.signHash(hash, getSM2PrivateKey(keyIdx, "SIGN", pwd));
            } else
                throw new CryptoException(signAlg + " NOT support.");

        } catch (Exception e) {
            throw new CryptoException(e);
        }

        return result;
    }

    /**
     * Same digest rule as sign's SM2 branch, but the raw private key and the public key used for
     * the id digest both come from the caller.
     */
    public byte[] signSM2(byte[] pri, PublicKey pb, byte[] inData, String signAlg, String id) throws CryptoException
    {
        byte[] result = null;
        try {
             if (signAlg != null && (signAlg.equalsIgnoreCase("SM3withSM2")
                    || signAlg.equals("1.2.156.10197.1.501"))) {
                byte[] hash = id != null && id.length() > 0 ? CipherUtil.SM3WithId(inData, id.getBytes(), pb) 
                            : CipherUtil.hash("SM3", inData);
                result = SM2Impl.signHash(hash, pri);
            } else
                throw new CryptoException(signAlg + " NOT support.");
        } catch (Exception e) {
            throw new CryptoException(e);
        }
        return result;
    }

    /**
     * Generates a fresh symmetric key of symAlg and symKeyWidth, encrypts its encoded bytes under
     * the index's public key, and returns only that ciphertext.
     */
    public byte[] wrapSymKey(String symAlg, int symKeyWidth, String keyIdx, String SM2orRSA)
            throws CryptoException
    {

        try {

            // generate sym priv key
            KeyGenerator kg = KeyGenerator.getInstance(symAlg, "INFOSEC");
            kg.init(symKeyWidth);
            SecretKey key = kg.generateKey();

            // import public key
            PublicKey pk = exportPublicKey(SM2orRSA, "ENC", keyIdx, 0, null);

            // for RSA
            if (SM2orRSA != null && SM2orRSA.equalsIgnoreCase("RSA")) {

                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
                c.init(Cipher.ENCRYPT_MODE, pk);
                c.update(key.getEncoded());
                byte[] encryptedKey = c.doFinal();
                return encryptedKey;

                // for SM2
            } else if (SM2orRSA != null && SM2orRSA.equalsIgnoreCase("SM2")) {
                byte[] data = CipherUtil.sm2PublicKeyToByte(pk);
                byte[] encryptedKey = SM2Impl.encrypt(key.getEncoded(), data);
                return encryptedKey;
            } else
                throw new CryptoException(SM2orRSA + " NOT support.");

        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * This method and the three below it always throw "Not support".
     */
    public byte[] genKEK(int keyLen, String keyIdx, int keySize, char[] pwd, String RSAorSM2)
            throws CryptoException
    {
        throw new CryptoException("Not support");
    }

    public byte[][] genEncKeyPair(byte[] encKek, String keyIdx, int keySize, char[] pwd,
            String wrapAlg, String kekAlg, String userKeyAlg, int keyLen) throws CryptoException
    {

        throw new CryptoException("Not support");

    }

    public byte[] reWrapPrivKeyByKek(String kekAlg, byte[] wrapedPrivKeyByOldKek, byte[] oldKek,
            byte[] newKek, String keyIdx, int keySize, String RSAorSM2, char[] pwd)
            throws CryptoException
    {
        
        throw new CryptoException("Not support");


    }

    public WrapedEncKeyByUser wrapPrivKeyByUserPubKey(byte[] wrapedPriv, byte[] encKek,
            String serverKekAlg, String keyIdx, String RSAorSM2, char[] pwd, 
            PublicKey userPubKey, String usrKekAlg) throws CryptoException
    {
        
        throw new CryptoException("Not support");

    }

    // 支持SM4
    private String[] supportedSymAlg_GM = new String[] {"SM4"};

    /**
     * Returns the field's own array, so changes a caller makes to it affect this instance.
     */
    public String[] getSupportedSymAlg_GM()
    {
        return supportedSymAlg_GM;
    }

    /**
     * Stores the caller's array itself; later changes to that array show through the getter.
     */
    public void setSupportedSymAlg_GM(String[] supportedSymAlgs)
    {
        this.supportedSymAlg_GM = supportedSymAlgs;
    }
}
