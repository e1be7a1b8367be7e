/*
 * Sends IMMHttpRequest and IMHttpInitResult messages from the Dart side through the host's async
 * Pigeon channel and checks the replies against local servers. Each test starts an IMS server, a
 * business server that reports back the method, path and params it received, and a TLCP server in
 * front of it, all on ports chosen at run time. A request passes from a Flutter engine's Dart side
 * through HjtChannelAsyncApi and the shared OkHttpManager client, over TLCP, to the business
 * server. Tests expecting success first swap the shared client for one trusting this run's CA, and
 * tearDown puts the original back. A result of 00000 marks success, 999999 a failed exchange, and
 * an error entry a request the host rejects.
 */
package Class.IMSHTTP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import Class.AsyncMessageApiSetup;
import Class.Base.HjtChannelAsyncApi;
import bizserver.BusinessServer;
import cn.com.brivotia.mobile.OkHttpHelper;
import cn.com.brivotia.mobile.android.ImsTestSupport;
import imsserver.ImsServer;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import okhttp3.OkHttpClient;

/** Dart's IMMHttpRequest and IMHttpInitResult through the host's async channel, to the business stand-in over GM TLS. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedRequestTest {
    /**
     * Starts the IMS server and supplies the Android context used by the engine and the SDK.
     */
    private ImsTestSupport ims;
    private ImsServer server;
    private BusinessServer business;
    private tlcpserver.TlcpServer tlcp;
    private BinaryMessenger dart;
    private OkHttpClient ownClient;
    private String url;

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSupport();
        server = ims.startServer();
        // Port 0 lets the system pick a free port, read back through port(); the business server
        // is given the IMS server's certificates.
        business = new BusinessServer("127.0.0.1", 0, server.certs);
        business.start();
        // TLCP front end on its own free port, forwarding to the business server; url points at
        // it.
        tlcp = new tlcpserver.TlcpServer(0, hostconsole.AppConsole.serverContext(server), false, "127.0.0.1", business.port());
        tlcp.start();
        url = "https://127.0.0.1:" + tlcp.port() + "/mall/order/list";

        FlutterEngine engine = new FlutterEngine(ims.context);
        AsyncMessageApiSetup.setup(engine.getDartExecutor().getBinaryMessenger(), new HjtChannelAsyncApi(ims.context));
        // Dart-side messenger: messages sent on it reach the handler registered through
        // AsyncMessageApiSetup.
        dart = engine.getDartExecutor().getDartSide();
        // Builds the shared client and keeps it so tearDown can restore the static field after
        // trustRunCa replaces it.
        OkHttpManager.getInstance(ims.context);
        ownClient = OkHttpManager.okHttpClient;
    }

    @After
    public void tearDown() throws Exception {
        // Restored first so later tests do not inherit a replaced static client; servers then stop
        // in reverse of start order.
        OkHttpManager.okHttpClient = ownClient;
        tlcp.stop();
        business.stop();
        server.stop();
    }

    /** The same chain OkHttpManager builds, trusting this run's CA instead of the fixed anchors. */
    private void trustRunCa() throws Exception {
        // DER encoding of this run's CA, Base64 without line breaks, as the only trusted
        // certificate.
        String ca = Base64.encodeToString(server.certs.caCert.getEncoded(), Base64.NO_WRAP);
        OkHttpManager.okHttpClient = new OkHttpHelper().trustCerts(new String[]{ca}).createBuilder().build();
    }

    /**
     * Pairs the arguments as key, value, key, value; an odd count throws on the last key.
     */
    private static Map<Object, Object> map(Object... keysAndValues) {
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private Map<Object, Object> call(Map<Object, Object> request, int waitMillis) throws InterruptedException {
        Map<Object, Object> reply = reply(request, waitMillis);
        // Null when no reply arrived within the wait, otherwise the result entry.
        return reply == null ? null : (Map<Object, Object>) reply.get("result");
    }

    /** Dart's whole answer: "result", or "error" for a failure the host reports. */
    @SuppressWarnings("unchecked")
    private Map<Object, Object> reply(Map<Object, Object> request, int waitMillis) throws InterruptedException {
        Object[] reply = new Object[1];
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon.PigeonAsyncApi.getMessageAsync", StandardMessageCodec.INSTANCE)
                .send(request, r -> reply[0] = r);
        // Polls in 10 ms steps, at most waitMillis / 10 of them (2000 for 20000 ms), idling the
        // main looper each step so work queued there can run; returns null if nothing arrives.
        for (int i = 0; i < waitMillis / 10 && reply[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return (Map<Object, Object>) reply[0];
    }

    private Map<Object, Object> request(String verb, String to, Map<Object, Object> headers) throws InterruptedException {
        // Uses member code M20240001 and unwraps the result entry.
        return (Map<Object, Object>) member(verb, to, headers, "M20240001").get("result");
    }

    private Map<Object, Object> member(String verb, String to, Map<Object, Object> headers, String memberCode) throws InterruptedException {
        // Verb and member code travel in requestList; page is sent as the integer 2.
        return reply(map("methodName", "IMMHttpRequest", "contentStr", to, "requestList", Arrays.asList(verb, memberCode),
                "headerMap", headers, "requestMap", map("page", 2, "status", "paid")), 20000);
    }

    private static Map<Object, Object> headers() {
        // Request id and timestamp headers; the first failure case leaves out X-requestid.
        return map("X-requestid", "r-1", "X-timestamp", "1700000000000");
    }

    private Object initResult() throws InterruptedException {
        // replyMap.result of the IMHttpInitResult answer: false before any member is registered,
        // true after.
        return ((Map<?, ?>) call(map("methodName", "IMHttpInitResult"), 2000).get("replyMap")).get("result");
    }

    @Test
    public void encryptedPostAndGetReachTheServerWhichOpensAndVerifiesThemAfterTheMemberIsRegistered() throws Exception {
        trustRunCa();
        assertEquals(false, initResult());
        Map<Object, Object> posted = request("post", url, headers());
        assertEquals("00000", posted.get("result"));
        JSONObject data = new JSONObject((String) ((Map<?, ?>) posted.get("replyMap")).get("data"));
        assertEquals("POST", data.getString("method"));
        assertEquals("/mall/order/list", data.getString("path"));
        // Params reach the server as strings, so the integer 2 comes back as "2".
        assertEquals("{\"page\":\"2\",\"status\":\"paid\"}", data.getJSONObject("params").toString());
        assertEquals(true, initResult());

        String pin = PinCodeManager.getOrCreatePinCode(ims.context);
        // A second request must add no log handlers and must keep the same PIN.
        int logHandlers = cn.com.brivotia.mobile.android.IMSSdk.mLogger.getHandlers().length;
        Map<Object, Object> got = request("get", url, headers());
        assertEquals(logHandlers, cn.com.brivotia.mobile.android.IMSSdk.mLogger.getHandlers().length);
        assertEquals("00000", got.get("result"));
        assertEquals("GET", new JSONObject((String) ((Map<?, ?>) got.get("replyMap")).get("data")).getString("method"));
        assertEquals(pin, PinCodeManager.getOrCreatePinCode(ims.context));
    }

    @Test
    public void refusedUnansweredOrDatalessRepliesAndUnreachableServersGive999999AndBadRequestsAnError() throws Exception {
        trustRunCa();
        // Without X-requestid the exchange fails with 999999.
        assertEquals("999999", request("post", url, map("X-timestamp", "1700000000000")).get("result"));
        // Plain HTTP server behind its own TLCP front end: paths ending in .html get an HTML page,
        // others JSON with a code but no data, and both give 999999.
        HttpServer dataless = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dataless.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".html") ? "<html>Bad Gateway</html>"
                    : "{\"code\":\"00000\",\"msg\":\"ok\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        dataless.start();
        tlcpserver.TlcpServer datalessTlcp = new tlcpserver.TlcpServer(0, hostconsole.AppConsole.serverContext(server), false, "127.0.0.1", dataless.getAddress().getPort());
        datalessTlcp.start();
        try {
            assertEquals("999999", request("post", "https://127.0.0.1:" + datalessTlcp.port() + "/mall/order/list", headers()).get("result"));
            assertEquals("999999", request("post", "https://127.0.0.1:" + datalessTlcp.port() + "/error.html", headers()).get("result"));
        } finally {
            datalessTlcp.stop();
            dataless.stop(0);
        }
        int closed;
        // Binding and closing a socket on port 0 yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals("999999", request("get", "https://127.0.0.1:" + closed + "/mall/order/list", headers()).get("result"));

        // With the app preferences cleared, a request without headerMap returns an error, and
        // initResult reports nothing registered.
        ims.context.getSharedPreferences("hjtSharePreferences", 0).edit().clear().commit();
        assertNotNull(reply(map("methodName", "IMMHttpRequest", "contentStr", url, "requestList", Arrays.asList("post", "M20240001")), 2000).get("error"));
        assertEquals(false, initResult());
        // The short member code M2 is answered with an error.
        assertNotNull(member("post", url, headers(), "M2").get("error"));

        // The IMS server is down: the envelope certificate cannot be had, and a new member cannot register.
        server.stop();
        assertEquals("999999", request("post", url, headers()).get("result"));
        // A member code not used before cannot register while the IMS server is down.
        assertNotNull(member("post", url, headers(), "M30240001").get("error"));
    }

    @Test
    public void theFixedTrustAnchorsRefuseTheLocalServerSoDartGets999999() throws Exception {
        // Without trustRunCa the shared client keeps its fixed anchors, so the handshake with this
        // run's CA fails.
        assertEquals("999999", request("post", url, headers()).get("result"));
    }
}
