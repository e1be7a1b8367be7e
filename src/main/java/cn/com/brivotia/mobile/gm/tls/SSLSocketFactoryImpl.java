/*
 * Builds client sockets for one cipher suite by wrapping plain TCP sockets in TlcpSocket together
 * with the shared context. Each host or address overload first opens and connects a
 * java.net.Socket and then passes it to the layered createSocket, so every path ends in the same
 * TlcpSocket constructor. Both suite lists report only TlcpSocket.SUITE.
 */
package cn.com.brivotia.mobile.gm.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Client sockets speaking GM TLS (TLCP 1.1, ECC_SM4_CBC_SM3) with the context's trust and certificates.
 */
public class SSLSocketFactoryImpl extends SSLSocketFactory {
    /**
     * Shared by every socket this factory creates, and the only factory state passed on to each
     * TlcpSocket.
     */
    private final SSLContextImpl context;

    public SSLSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return new String[]{TlcpSocket.SUITE};
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[]{TlcpSocket.SUITE};
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Only the already connected socket, the context and true reach TlcpSocket; the host, port
        // and autoClose arguments are not passed on.
        return new TlcpSocket(s, context, true);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return createSocket(new Socket(host, port), host, port, true);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(new Socket(host, port, localHost, localPort), host, port, true);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return createSocket(new Socket(host, port), host.getHostAddress(), port, true);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(new Socket(address, port, localAddress, localPort), address.getHostAddress(), port, true);
    }
}
