/*
 * Holds the negotiated details of one connection in package-visible fields that the socket code
 * fills in, and exposes them through SSLSession. Only the certificates, peer host and port, id and
 * cipher suite carry data. Session caching, invalidation and application values are not kept, so
 * those methods return constants or do nothing.
 */
package cn.com.brivotia.mobile.gm.tls;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The session of one TlcpSocket connection.
 */
final class TlcpSession implements SSLSession {
    /**
     * Empty until a handshake assigns an id; getId returns a copy, so callers cannot change the
     * stored bytes.
     */
    byte[] id = new byte[0];
    /**
     * Stays null until the peer's chain is set, and while it is null the peer counts as
     * unauthenticated; index 0 is taken as the peer's own certificate.
     */
    X509Certificate[] peerCertificates;
    X509Certificate[] localCertificates;
    String peerHost;
    /**
     * -1 means the port is unknown, as SSLSession defines it.
     */
    int peerPort = -1;
    String cipherSuite = TlcpSocket.SUITE;
    /**
     * Captured when the object is built, and also reported as the last access time, since accesses
     * are not tracked.
     */
    private final long created = System.currentTimeMillis();

    @Override
    public byte[] getId() {
        return id.clone();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return null;
    }

    @Override
    public long getCreationTime() {
        return created;
    }

    @Override
    public long getLastAccessedTime() {
        return created;
    }

    @Override
    public void invalidate() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void putValue(String name, Object value) {
    }

    @Override
    public Object getValue(String name) {
        return null;
    }

    @Override
    public void removeValue(String name) {
    }

    @Override
    public String[] getValueNames() {
        return new String[0];
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        if (peerCertificates == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return peerCertificates.clone();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return localCertificates == null ? null : localCertificates.clone();
    }

    @SuppressWarnings("deprecation")
    @Override
    public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        // The legacy javax.security.cert chain is never offered, even after the peer is
        // authenticated.
        throw new SSLPeerUnverifiedException("not supported");
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // Goes through getPeerCertificates, so an unauthenticated session throws
        // SSLPeerUnverifiedException here as well.
        return ((X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return localCertificates == null ? null : localCertificates[0].getSubjectX500Principal();
    }

    @Override
    public String getCipherSuite() {
        return cipherSuite;
    }

    @Override
    public String getProtocol() {
        return TlcpSocket.PROTOCOL;
    }

    @Override
    public String getPeerHost() {
        return peerHost;
    }

    @Override
    public int getPeerPort() {
        return peerPort;
    }

    @Override
    public int getPacketBufferSize() {
        // 16384 bytes of plaintext, plus 2048 bytes of allowed record expansion, plus the 5-byte
        // record header: the TLS record limits.
        return 16384 + 2048 + 5;
    }

    @Override
    public int getApplicationBufferSize() {
        return 16384;
    }
}
