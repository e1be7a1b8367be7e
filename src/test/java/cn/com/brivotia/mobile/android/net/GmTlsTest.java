/*
 * Tests the SDK's GM TLS networking: an OkHttp client built by OkHttpHelper, SDK initialization
 * over https, InfosecSocket, InfosecHttpsURLConnection, and the file upload and download tasks.
 * setUp starts the IMS server and a TlcpServer on a free port that forwards to it with a
 * certificate from the server's CA; the CA certificate is kept both as Base64 for OkHttpHelper and
 * as a DER file for the SDK classes. Tests needing client certificates start their own TlcpServer
 * with client authentication and stop it themselves; tearDown stops the shared one and the IMS
 * server.
 */
package cn.com.brivotia.mobile.android.net;

import static cn.com.brivotia.mobile.android.ImsTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import cn.com.brivotia.mobile.OkHttpHelper;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.ImsTestSupport;
import cn.com.brivotia.mobile.android.managers.UserManager;
import cn.com.brivotia.mobile.gm.tls.TlcpSocket;
import cn.com.brivotia.mobile.netcert.framework.crypto.GmTestPki;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import hostconsole.AppConsole;
import imsserver.CertEndpoints;
import imsserver.ImsServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import tlcpserver.TlcpServer;

@RunWith(RobolectricTestRunner.class)
public class GmTlsTest {
    private ImsTestSupport ims;
    private ImsServer server;
    private TlcpServer tlcp;
    private File caFile;
    private String caB64;

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSupport();
        server = ims.startServer();
        // Port 0 lets the system pick a free port, read back with tlcp.port(); false leaves client
        // certificates off, and the last two arguments are where requests are forwarded.
        tlcp = new TlcpServer(0, AppConsole.serverContext(server), false, "127.0.0.1", server.port());
        tlcp.start();
        // trustCerts takes the CA certificate's DER bytes in Base64 with no line breaks.
        caB64 = Base64.encodeToString(server.certs.caCert.getEncoded(), Base64.NO_WRAP);
        caFile = new File(ims.context.getCacheDir(), "ca.cer");
        Files.write(caFile.toPath(), server.certs.caCert.getEncoded());
    }

    @After
    public void tearDown() throws Exception {
        tlcp.stop();
        server.stop();
    }

    private String fetch(OkHttpClient client, int port, String path) throws Exception {
        try (Response response = client.newCall(new Request.Builder().url("https://127.0.0.1:" + port + path).build()).execute()) {
            return response.body().string();
        }
    }

    /**
     * Packs one private key and its certificate into a PKCS12 file in the cache directory through
     * the provider CertEndpoints.BC, with 123456 as both entry and store password.
     */
    private File pfx(String name, KeyPair keys, X509Certificate cert) throws Exception {
        java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12", CertEndpoints.BC);
        p12.load(null, null);
        p12.setKeyEntry("key", keys.getPrivate(), "123456".toCharArray(), new X509Certificate[]{cert});
        File file = new File(ims.context.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            p12.store(out, "123456".toCharArray());
        }
        return file;
    }

    @Test
    public void okHttpFetchesOverGmTlsOnlyFromATrustedServerAndShowsItsCertificateWhenAsked() throws Exception {
        server.files.put("/MAuthServer/page.html", "国密页面".getBytes(StandardCharsets.UTF_8));
        // A client trusting only the server's CA must fetch the page, and the UTF-8 body must
        // decode to the same text.
        OkHttpClient client = new OkHttpHelper().trustCerts(new String[]{caB64}).createBuilder().build();
        assertEquals("国密页面", fetch(client, tlcp.port(), "/MAuthServer/page.html"));
        try (Response otherName = client.newCall(new Request.Builder().url("https://localhost:" + tlcp.port() + "/MAuthServer/page.html").build()).execute()) {
            fail("a certificate for another host was accepted");
        } catch (javax.net.ssl.SSLPeerUnverifiedException refused) {
            // the certificate names 127.0.0.1 only
        }

        // A self-signed CA built from fresh SM2 keys is unrelated to the server's chain; a client
        // trusting only it must fail the request.
        KeyPair otherKeys = GmTestPki.sm2KeyPair();
        String otherCa = Base64.encodeToString(GmTestPki.certificate("CN=Other CA", otherKeys, null, otherKeys).getEncoded(), Base64.NO_WRAP);
        try {
            fetch(new OkHttpHelper().trustCerts(new String[]{otherCa}).createBuilder().build(), tlcp.port(), "/MAuthServer/page.html");
            fail("an untrusted server was accepted");
        } catch (java.io.IOException refused) {
            // the handshake is refused
        }

        // A second TlcpServer with client authentication on and preferEcdhe set; the client gets
        // separate sign and enc key pairs, each with a certificate from the server's CA in its own
        // PFX.
        TlcpServer mutual = new TlcpServer(0, AppConsole.serverContext(server), true, "127.0.0.1", server.port());
        mutual.preferEcdhe = true;
        mutual.start();
        KeyPair sign = CertEndpoints.sm2KeyPair();
        KeyPair enc = CertEndpoints.sm2KeyPair();
        X509Certificate signCert = server.certs.issue("CN=client,OU=sign", sign.getPublic());
        File signPfx = pfx("sign.pfx", sign, signCert);
        File encPfx = pfx("enc.pfx", enc, server.certs.issue("CN=client,OU=enc", enc.getPublic()));
        OkHttpClient withCerts = new OkHttpHelper().trustCerts(new String[]{caB64})
                .clientCerts(signPfx.getPath(), "123456", "123456", encPfx.getPath(), "123456", "123456").createBuilder().build();
        // The server must record the sign certificate first in the client's chain, and the first
        // connection's suite must be TlcpSocket.SUITE.
        assertEquals("国密页面", fetch(withCerts, mutual.port(), "/MAuthServer/page.html"));
        assertEquals(signCert, mutual.clientCertificates.get(0)[0]);
        assertEquals(TlcpSocket.SUITE, mutual.suites.get(0));
        // The earlier client without client certificates must fail against this server.
        try {
            fetch(client, mutual.port(), "/MAuthServer/page.html");
            fail("a client without certificates was accepted");
        } catch (java.io.IOException refused) {
            // the server asks for a certificate and gets none
        }
        mutual.stop();
    }

    @Test
    public void theSdkStartsAndRunsAUserJobOverHttpsWithAServerCertificatePath() throws Exception {
        String host = "127.0.0.1:" + tlcp.port();
        assertEquals("000000", await(l -> IMSSdk.initialization(ims.context, host, caFile.getPath(), ims.appId, ims.secret, l)).getResultID());
        assertTrue(IMSSdk.networkInterface.getExactHost().startsWith("https://"));
        assertEquals("000000", await(l -> new UserManager(ims.context).newUser("kate", "凯特", "13800000002", "", 2, 0, l)).getResultID());
        assertTrue(server.users.containsKey("kate"));
    }

    @Test
    public void infosecSocketWritesAndReadsThroughTheServer() throws Exception {
        ims.initialize();
        // A raw TLCP socket trusting the CA file carries an HTTP request written by hand;
        // Content-Length uses the string length, which equals the byte count because the body is
        // ASCII.
        InfosecSocket socket = new InfosecSocket();
        socket.setTrustCert(caFile.getPath());
        assertTrue(socket.connect("127.0.0.1", tlcp.port(), 5000));
        String body = "imei=socket-device&deviceType=t&deviceVersion=v";
        socket.getOutputStream().write(("POST /MAuthServer/mobile/register.action HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes());
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        // Reads until the text holds a closing brace, which ends the JSON answer, or the stream
        // ends; the answer must report 000000 and the server must now hold the device named in the
        // body.
        for (int n; !response.toString().contains("}") && (n = in.read(buffer)) > 0; ) {
            response.write(buffer, 0, n);
        }
        socket.close();
        assertFalse(socket.isConnected());
        assertTrue(response.toString().contains("\"resultcode\":\"000000\""));
        assertTrue(server.devices.containsKey("socket-device"));

        // This socket sends nothing; its read runs on another thread so a read that never returns
        // is caught by the 4-second get instead of blocking the test, and the read must end with
        // an IOException within that time.
        InfosecSocket silent = new InfosecSocket();
        silent.setTrustCert(caFile.getPath());
        assertTrue(silent.connect("127.0.0.1", tlcp.port(), 1000));
        java.util.concurrent.Future<Integer> read = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> silent.getInputStream().read(buffer));
        try {
            read.get(4, java.util.concurrent.TimeUnit.SECONDS);
            fail("a read with nothing sent returned");
        } catch (java.util.concurrent.ExecutionException timedOut) {
            assertTrue(timedOut.getCause() instanceof java.io.IOException);
        }
        silent.close();
    }

    private File der(String name, X509Certificate cert) throws Exception {
        File file = new File(ims.context.getCacheDir(), name);
        Files.write(file.toPath(), cert.getEncoded());
        return file;
    }

    @Test
    public void clientCertificatesTalkUnderEcdheAndAnEncKeyThatIsNotTheCertificatesFails() throws Exception {
        // Here the client certificates go to InfosecSocket as DER file paths with the raw private
        // keys in Base64, instead of PFX files.
        ims.initialize();
        TlcpServer mutual = new TlcpServer(0, AppConsole.serverContext(server), true, "127.0.0.1", server.port());
        mutual.preferEcdhe = true;
        mutual.start();
        KeyPair sign = CertEndpoints.sm2KeyPair();
        KeyPair enc = CertEndpoints.sm2KeyPair();
        String signCert = der("c-sign.cer", server.certs.issue("CN=client,OU=sign", sign.getPublic())).getPath();
        String encCert = der("c-enc.cer", server.certs.issue("CN=client,OU=enc", enc.getPublic())).getPath();
        String signKey = Base64.encodeToString(CertEndpoints.raw(sign), Base64.NO_WRAP);
        try {
            InfosecSocket socket = new InfosecSocket();
            socket.setTrustCert(caFile.getPath());
            socket.setClientCert(signCert, signKey, encCert, Base64.encodeToString(CertEndpoints.raw(enc), Base64.NO_WRAP), "");
            assertTrue(socket.connect("127.0.0.1", mutual.port(), 5000));
            String body = "imei=ecdhe-device&deviceType=t&deviceVersion=v";
            socket.getOutputStream().write(("POST /MAuthServer/mobile/register.action HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes());
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; !response.toString().contains("}") && (n = socket.getInputStream().read(buffer)) > 0; ) {
                response.write(buffer, 0, n);
            }
            socket.close();
            assertTrue(response.toString().contains("\"resultcode\":\"000000\""));
            // With client certificates given through InfosecSocket, the mutual server must record
            // the ECDHE suite.
            assertEquals(TlcpSocket.ECDHE_SUITE, mutual.suites.get(0));

            // Same certificates but a fresh enc private key that doesn't match the enc
            // certificate: connect must return false.
            InfosecSocket wrongKey = new InfosecSocket();
            wrongKey.setTrustCert(caFile.getPath());
            wrongKey.setClientCert(signCert, signKey, encCert, Base64.encodeToString(CertEndpoints.raw(CertEndpoints.sm2KeyPair()), Base64.NO_WRAP), "");
            assertFalse(wrongKey.connect("127.0.0.1", mutual.port(), 5000));
        } finally {
            mutual.stop();
        }
    }

    @Test
    public void theConnectionGivesTheServersHeaders() throws Exception {
        ims.initialize();
        server.files.put("/MAuthServer/page.html", "页面".getBytes(StandardCharsets.UTF_8));
        InfosecHttpsURLConnection connection = (InfosecHttpsURLConnection) new java.net.URL(null,
                "https://127.0.0.1:" + tlcp.port() + "/MAuthServer/page.html", new InfosecURLStreamHandler()).openConnection();
        connection.setTrustCert(caFile.getPath());
        // setIfModifiedSince takes milliseconds since the epoch, so 1000 is one second past it and
        // the header reads Thu, 01 Jan 1970 00:00:01 GMT.
        connection.setIfModifiedSince(1000);
        assertEquals("Thu, 01 Jan 1970 00:00:01 GMT", connection.getRequestProperty("If-Modified-Since"));
        connection.getInputStream();
        // The header fields are read after getInputStream; the test expects application/pdf for
        // this path, and index 100 lies past the headers, so both index lookups give null.
        assertEquals("application/pdf", connection.getHeaderField("Content-Type"));
        assertNull(connection.getHeaderField(100));
        assertNull(connection.getHeaderFieldKey(100));
        // The content length is the UTF-8 byte count of 页面: two characters of three bytes each, so
        // 6.
        assertEquals("页面".getBytes(StandardCharsets.UTF_8).length, connection.getContentLength());
    }

    @Test
    public void filesAreUploadedToAndDownloadedFromTheServer() throws Exception {
        ims.initialize();
        // 5000 bytes from a Random seeded with 7, the same content on every run.
        byte[] content = new byte[5000];
        new java.util.Random(7).nextBytes(content);
        File local = new File(ims.context.getCacheDir(), "report.bin");
        Files.write(local.toPath(), content);
        String base = "https://127.0.0.1:" + tlcp.port() + "/MAuthServer";
        String uploaded = upload(local, base + "/file/upload");
        assertTrue(uploaded, uploaded.contains("000000"));
        // The upload must be stored on the server under /MAuthServer/upload/ with the local file's
        // name.
        assertArrayEquals(content, server.files.get("/MAuthServer/upload/report.bin"));
        // A plain HTTP server on a free port answers every request with 404 and an HTML page,
        // reading the request body first; the upload must then report failed 404:HTTP 404, the
        // callback's failed prefix followed by the task's error.
        com.sun.net.httpserver.HttpServer missing = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        missing.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] page = "<html>Not Found</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        missing.start();
        try {
            assertEquals("failed 404:HTTP 404", upload(local, "http://127.0.0.1:" + missing.getAddress().getPort() + "/file/upload"));
        } finally {
            missing.stop(0);
        }

        // DownloadTask fetches the uploaded file into the downloads directory as copy.bin; the
        // callback puts either the File or the error text in the slot, and the bytes read back
        // must equal the uploaded content.
        File dir = new File(ims.context.getCacheDir(), "downloads");
        Object[] downloaded = new Object[1];
        new DownloadTask(dir, IMSSdk.networkInterface.new NetworkDownloadCallback() {
            @Override
            void onProgress(int i, int j) {
            }

            @Override
            void onStart() {
            }

            @Override
            public void onSucceed(File file) {
                downloaded[0] = file;
            }

            @Override
            public void onFailed(String error) {
                downloaded[0] = error;
            }
        }).execute(base + "/upload/report.bin", "copy.bin", caFile.getPath());
        waitFor(downloaded);
        assertArrayEquals(content, Files.readAllBytes(((File) downloaded[0]).toPath()));
    }

    /**
     * Runs a FileUploadTask with no extra form fields and waits for its callback; success returns
     * the server's response text, failure returns failed followed by the error.
     */
    private String upload(File local, String url) throws InterruptedException {
        String[] outcome = new String[1];
        new FileUploadTask(local, new HashMap<>(), IMSSdk.networkInterface.new NetworkUploadCallback() {
            @Override
            void onProgress(int i, int j) {
            }

            @Override
            void onStart() {
            }

            @Override
            public void onSucceed(String response) {
                outcome[0] = response;
            }

            @Override
            public void onFailed(String error) {
                outcome[0] = "failed " + error;
            }
        }).execute(url, local.getName(), caFile.getPath());
        waitFor(outcome);
        return outcome[0];
    }

    /**
     * Polls the slot up to 1000 times, running the main looper and sleeping 10 ms each round;
     * unlike await it asserts nothing, so the caller's own checks meet a null slot if nothing
     * arrived.
     */
    private static void waitFor(Object[] slot) throws InterruptedException {
        for (int i = 0; i < 1000 && slot[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
