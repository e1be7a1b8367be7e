/*
 * Thin wrapper over SM2Impl that checks sizes first: decrypt needs non-empty ciphertext and a
 * 32-byte private key, encrypt non-empty plaintext and a 65-byte public key, and each returns null
 * when a check fails. genKeyPair returns fresh keys under index 0 (public) and 1 (private).
 */
package cn.com.brivotia.mobile.algorithm;

import android.util.SparseArray;

import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;

import java.io.IOException;

public class SM2 {

    public byte[] decrypt(byte[] cipherData, byte[] prikey) throws IOException {
        if (cipherData != null && cipherData.length > 0 && prikey != null && prikey.length == 32) {
            return SM2Impl.decrypt(cipherData, prikey);
        }
        return null;
    }

    public byte[] encrypt(byte[] plainData, byte[] pubkey) throws IOException {
        if (plainData != null && plainData.length > 0 && pubkey != null && pubkey.length == 65) {
            return SM2Impl.encrypt(plainData, pubkey);
        }
        return null;
    }

    public SparseArray<byte[]> genKeyPair() {
        byte[] pubkey = new byte[65];
        byte[] prikey = new byte[32];
        SM2Impl.genKeyPair(prikey, pubkey);
        SparseArray<byte[]> keyPair = new SparseArray<>(2);
        keyPair.put(0, pubkey);
        keyPair.put(1, prikey);
        return keyPair;
    }

}
