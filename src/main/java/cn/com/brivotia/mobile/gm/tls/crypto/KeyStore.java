/*
 * Holds one of two kinds of key material, chosen by the constructor: trust anchors for checking
 * peers, or a certificate with its private key for proving identity. Arrays are stored and
 * returned as given, without copies.
 */
package cn.com.brivotia.mobile.gm.tls.crypto;

import java.security.cert.X509Certificate;

/**
 * Trust anchors, or one certificate with its raw 32-byte SM2 private key.
 */
public class KeyStore {
    private final X509Certificate[] trustAnchors;
    private final X509Certificate certificate;
    private final byte[] privateKey;

    public KeyStore(X509Certificate[] trustAnchors) {
        this.trustAnchors = trustAnchors;
        this.certificate = null;
        this.privateKey = null;
    }

    public KeyStore(X509Certificate certificate, byte[] privateKey) {
        // An identity store gets an empty anchor array rather than null, so callers can iterate it
        // without a null check.
        this.trustAnchors = new X509Certificate[0];
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public X509Certificate[] getTrustAnchors() {
        return trustAnchors;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }
}
