/*
 * Builds a TLCP context and opens sockets that have finished the TLCP handshake. context() gathers
 * trust anchors from every non-empty CA entry and fails if none result. It adds client sign and
 * enc key stores only when all four credential strings are given. open() then connects a plain
 * socket, applies both timeouts and runs the handshake with that context. Each certificate
 * argument may be a path to an existing file or Base64 text, resolved by read(); keys are always
 * Base64.
 */
package cn.com.brivotia.mobile.android.net;

import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.gm.tls.SSLContextImpl;
import cn.com.brivotia.mobile.gm.tls.TlcpSocket;
import cn.com.brivotia.mobile.gm.tls.crypto.KeyStore;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens GM TLS (TLCP) connections for the SDK's https and socket paths: trust from CA certificate
 * files (PEM or DER), and client sign/enc certificates (file path or Base64 DER) with raw SM2 keys
 * (Base64) when they are given.
 */
final class TlcpConnector {

    /**
     * A path naming an existing regular file is read whole; any other string is decoded as Base64
     * with NO_WRAP.
     */
    private static byte[] read(String pathOrBase64) throws IOException {
        File file = new File(pathOrBase64);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        }
        return Base64.decode(pathOrBase64, Base64.NO_WRAP);
    }

    private static List<X509Certificate> certificates(String pathOrBase64) throws IOException {
        List<X509Certificate> certs = new ArrayList<>();
        try {
            // generateCertificates returns every certificate in the bytes, so one input can hold a
            // chain. Any parse or cast error becomes an IOException that names the input.
            for (Certificate cert : CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
                    .generateCertificates(new java.io.ByteArrayInputStream(read(pathOrBase64)))) {
                certs.add((X509Certificate) cert);
            }
        } catch (Exception e) {
            throw new IOException("bad certificate " + pathOrBase64, e);
        }
        return certs;
    }

    static SSLContextImpl context(String[] caFiles, String signCert, String signKey, String encCert, String encKey) throws IOException {
        List<X509Certificate> anchors = new ArrayList<>();
        for (String caFile : caFiles) {
            if (!TextUtils.isEmpty(caFile)) {
                anchors.addAll(certificates(caFile));
            }
        }
        // Null or empty CA entries are skipped, so an array holding only blanks fails here rather
        // than producing a context that trusts nothing.
        if (anchors.isEmpty()) {
            throw new IOException("no trust certificate");
        }
        SSLContextImpl context = new SSLContextImpl();
        context.setTrustStore(new KeyStore(anchors.toArray(new X509Certificate[0])));
        // Client credentials are all or nothing: if any of the four strings is empty, the context
        // carries only trust. Only the first certificate of each sign or enc input is used.
        if (!TextUtils.isEmpty(signCert) && !TextUtils.isEmpty(signKey) && !TextUtils.isEmpty(encCert) && !TextUtils.isEmpty(encKey)) {
            context.setSignStore(new KeyStore(certificates(signCert).get(0), Base64.decode(signKey, Base64.NO_WRAP)));
            context.setEncStore(new KeyStore(certificates(encCert).get(0), Base64.decode(encKey, Base64.NO_WRAP)));
        }
        return context;
    }

    static TlcpSocket open(String host, int port, int connectTimeoutMillis, int readTimeoutMillis, SSLContextImpl context) throws IOException {
        Socket socket = new Socket();
        // A timeout of 0 means no limit, as java.net.Socket defines it. The read timeout is set on
        // the plain socket before it is wrapped.
        socket.connect(new InetSocketAddress(host, port), connectTimeoutMillis);
        socket.setSoTimeout(readTimeoutMillis);
        TlcpSocket tlcp = new TlcpSocket(socket, context, true);
        try {
            tlcp.startHandshake();
        } catch (IOException e) {
            tlcp.close();
            throw e;
        }
        return tlcp;
    }
}
