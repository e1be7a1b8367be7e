// Stand-in for a TLCP (GM TLS 1.1) server, which no registry serves: it accepts GM TLS connections on a
// loopback port with the sign and enc certificates it is given (issued by a CA the run or test makes),
// optionally asks for the client's certificates, and passes the decrypted bytes to a plain HTTP backend
// (such as the stand-in IMS server) and back. The client certificates it saw are in clientCertificates and the
// suites it negotiated in suites. It speaks ECC_SM4_CBC_SM3; with preferEcdhe set before start, a server that asks
// for client certificates picks ECDHE_SM4_CBC_SM3 when the client offers it.
package tlcpserver;

import cn.com.brivotia.mobile.gm.tls.SSLContextImpl;
import cn.com.brivotia.mobile.gm.tls.TlcpSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TlcpServer {
    private final ServerSocket listener;
    private final SSLContextImpl context;
    private final boolean needClientAuth;
    private final String backendHost;
    private final int backendPort;
    public final List<Certificate[]> clientCertificates = new CopyOnWriteArrayList<>();
    public final List<String> suites = new CopyOnWriteArrayList<>();
    public final List<Exception> failures = new CopyOnWriteArrayList<>();
    public volatile boolean preferEcdhe;

    public TlcpServer(int port, SSLContextImpl context, boolean needClientAuth, String backendHost, int backendPort) throws IOException {
        this.listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.context = context;
        this.needClientAuth = needClientAuth;
        this.backendHost = backendHost;
        this.backendPort = backendPort;
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    new Thread(() -> serve(socket), "tlcp-connection").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "tlcp-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        listener.close();
    }

    private void serve(Socket socket) {
        try (TlcpSocket tlcp = new TlcpSocket(socket, context, false); Socket backend = new Socket(backendHost, backendPort)) {
            tlcp.setNeedClientAuth(needClientAuth);
            if (!preferEcdhe) {
                tlcp.setEnabledCipherSuites(new String[]{TlcpSocket.SUITE});
            }
            tlcp.startHandshake();
            suites.add(tlcp.getSession().getCipherSuite());
            if (needClientAuth) {
                clientCertificates.add(tlcp.getSession().getPeerCertificates());
            }
            Thread back = new Thread(() -> pipe(backend, tlcp));
            back.setDaemon(true);
            back.start();
            pipe(tlcp, backend);
            back.join(10_000);
        } catch (Exception e) {
            failures.add(e);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException | UnsupportedOperationException ended) {
            // the other side closed
        }
    }
}
