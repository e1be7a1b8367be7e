package cn.com.brivotia.mobile.gm.tls;

import cn.com.brivotia.mobile.gm.tls.crypto.KeyStore;

/**
 * What a GM TLS endpoint trusts (trust store) and presents (sign and enc certificates with keys).
 */
public class SSLContextImpl {
    private KeyStore trustStore;
    private KeyStore signStore;
    private KeyStore encStore;

    public void setTrustStore(KeyStore trustStore) {
        this.trustStore = trustStore;
    }

    public void setSignStore(KeyStore signStore) {
        this.signStore = signStore;
    }

    public void setEncStore(KeyStore encStore) {
        this.encStore = encStore;
    }

    KeyStore getTrustStore() {
        return trustStore;
    }

    KeyStore getSignStore() {
        return signStore;
    }

    KeyStore getEncStore() {
        return encStore;
    }

    /** Whether sign and enc certificates with their keys are present. */
    boolean hasOwnCertificates() {
        // All four pieces must be present; a certificate without its private key counts as absent.
        return signStore != null && encStore != null && signStore.getCertificate() != null && signStore.getPrivateKey() != null
                && encStore.getCertificate() != null && encStore.getPrivateKey() != null;
    }
}
