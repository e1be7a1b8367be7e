/*
 * Wraps SM2 key generation, encryption, decryption, signing and verification, mostly by delegating
 * to SM2Impl and to Bouncy Castle's SM2Signer. The public encrypt and sign methods return Base64
 * text. Keys travel as raw bytes: a 32-byte private key and a 65-byte public key. Signing takes
 * the caller's ID, while verification always uses DEFAULT_ID, so a signature verifies here only if
 * it was made with those same ID bytes. The class also recovers an encrypted private key using SM3
 * and SM4.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import cn.com.brivotia.mobile.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;

import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Arrays;

import java.io.IOException;
import java.security.SecureRandom;

public class SM2 {

    /**
     * An empty or null seed uses a fresh SecureRandom; otherwise the seed's default-charset bytes
     * are mixed in. The 97-byte result is split at 32: index 0 holds the private key and index 1
     * the 65-byte public key, while a null or empty result gives null.
     */
    public  SparseArray<byte[]> generateKeyPair(String seed) {
        byte[] keyPair;
        if(TextUtils.isEmpty(seed)) {
            keyPair = genKeyPairNative();
        }else {
            keyPair = genKeyPairWithSeedNative(seed.getBytes());
        }
        if (keyPair != null && keyPair.length > 0) {
            byte[] privatekey = Arrays.copyOf(keyPair, 32);
            byte[] publickey = Arrays.copyOfRange(keyPair, 32, keyPair.length);
            SparseArray<byte[]> array = new SparseArray<>(2);
            array.put(0, privatekey);
            array.put(1, publickey);

            return array;
        }
        return null;
    }

    public boolean verify(byte[] content, byte[] publicKey, byte[] sign) {

        return verifyNative(content, publicKey, sign);
    }

    /**
     * detach true gives the ASN.1 form from SM2Impl.encrypt and false the raw form from
     * encryptRaw; either is Base64-encoded with NO_WRAP, so there are no line breaks.
     */
    public String encrypt(byte[] publicKey, byte[] data, boolean detach) {

        byte[] result = null;

        if (detach) {
            result = ans1EncodeNative(publicKey, data);
        } else {
            result = encodeNative(publicKey, data);
        }

        String cipher = Base64.encodeToString(result, Base64.NO_WRAP);

        return cipher;
    }

    public String sign(byte[] privateKey, byte[] content, byte[] id) {
        byte[] result = signNative(privateKey, content, id);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Computed once when the class loads; every verify call checks against these bytes.
     */
    private static final byte[] DEFAULT_ID = SM2Id.getSignId("SIGN").getBytes();

    // 私钥在前：调用方传 (protectKey, cipher)；密文可为ASN.1或裸 04||C1C3C2
    public byte[] decodeNative(byte[] key, byte[] data) {
        return SM2Impl.decrypt(data, key);
    }

    private byte[] encodeNative(byte[] pubKey, byte[] data) {
        try {
            return SM2Impl.encryptRaw(data, pubKey);
        } catch (IOException e) {
            return null;
        }
    }

    // 32字节私钥 || 65字节公钥
    private byte[] genKeyPairNative() {
        return genKeyPair(new SecureRandom());
    }

    // 种子只补充随机源，不决定密钥
    private byte[] genKeyPairWithSeedNative(byte[] seed) {
        SecureRandom random = new SecureRandom();
        random.setSeed(seed);
        return genKeyPair(random);
    }

    private static byte[] genKeyPair(SecureRandom random) {
        byte[] pri = new byte[32];
        // 65 bytes holds an uncompressed point: one prefix byte plus two 32-byte coordinates.
        byte[] pub = new byte[65];
        SM2Impl.genKeyPair(pri, pub, random);
        return Arrays.concatenate(pri, pub);
    }

    private byte[] ans1EncodeNative(byte[] pubKey, byte[] data) {
        try {
            return SM2Impl.encrypt(data, pubKey);
        } catch (IOException e) {
            return null;
        }
    }

    // SM3withSM2，签名为DER
    private byte[] signNative(byte[] privateKey, byte[] content, byte[] id) {
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(true, new ParametersWithID(SM2Impl.privateKey(privateKey), id));
            signer.update(content, 0, content.length);
            return signer.generateSignature();
        } catch (Exception e) {
            return null;
        }
    }

    // 用默认ID
    private boolean verifyNative(byte[] content, byte[] publicKey, byte[] sign) {
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(false, new ParametersWithID(SM2Impl.publicKey(publicKey), DEFAULT_ID));
            signer.update(content, 0, content.length);
            return signer.verifySignature(sign);
        } catch (Exception e) {
            // Any exception, such as a bad key or a malformed signature, counts as a failed
            // verification.
            return false;
        }
    }

    // 口令经SM3迭代iteration次，前16字节为SM4密钥、后16字节为IV，CBC解密出私钥
    public byte[] parseEncryptedPrivateKeyNative(String base64EncodedPrivatekey, int iteration, String obfuscatedPassword) {
        SM3 sm3 = new SM3();
        // The password is encoded in the platform default charset. With iteration 0 the loop does
        // nothing and these raw bytes are split directly, so a password shorter than 16 bytes
        // makes copyOfRange throw.
        byte[] digest = obfuscatedPassword.getBytes();
        // After one or more rounds the digest is always 32 bytes, so the split at 16 yields a
        // 16-byte key and a 16-byte IV.
        for (int i = 0; i < iteration; i++) {
            digest = sm3.digest(digest);
        }
        return new SM4().decodeNative(java.util.Arrays.copyOf(digest, 16), java.util.Arrays.copyOfRange(digest, 16, 32),
                Base64.decode(base64EncodedPrivatekey, Base64.NO_WRAP));
    }
}
