// Stand-in for the IMS server (the SDK's back end, which cannot be had here): an HTTP server on a
// loopback port that speaks the SDK's wire format (form-encoded POST under /MAuthServer/..., JSON
// replies with a string resultcode). It keeps devices, users, sign-up and unlock codes, lock state,
// uploaded logs and the app versions it is given, and checks requests by the check type (A14) of the
// config it serves: 0 plain, 1 OTP fields, 2 HMAC-SHA256, 3 HMAC with an SM4-encrypted body and reply.
// A refused request is answered in plain JSON. Files it makes (signed PDFs) and multipart uploads to
// /file/upload (kept under /upload/<file name>) are served by GET. Codes it would send by e-mail or SMS
// land in outbox. Start: new ImsServer(host, port, appId, secret).start(), or main with port, id, secret.
package imsserver;

import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ImsServer {
    public interface Handler {
        Map<String, Object> handle(Map<String, String> params) throws Exception;
    }

    public static final class User {
        public String name, realName, mobile, email, uid, signCode, unlockCode, imei;
        public int flag, isToken;
        public long codeTime;
        public boolean signedUp, locked;
        public int netpassState = 1, certState = 1;
        public java.security.cert.X509Certificate cert;
        public byte[] seed;
        public final Map<String, byte[]> pcSeeds = new ConcurrentHashMap<>();
        public final Map<String, String> pcs = new ConcurrentHashMap<>();
        public String pushId;
        public byte[] collabSeed, requestInfo, session;
        public java.math.BigInteger share;
    }

    private final HttpServer server;
    private final String appId;
    private final String appSecret;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final Map<String, Handler> handlers = new HashMap<>();

    public final Map<String, String> config = new LinkedHashMap<>();
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final List<String> logs = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final Map<String, String> outbox = new ConcurrentHashMap<>();
    public final Map<String, Object[]> appVersions = new ConcurrentHashMap<>();
    public final CertEndpoints certs;
    public final QrPcEndpoints qrPc;
    public final PdfEndpoints pdf;
    public final CollabEndpoints collab;
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public ImsServer(String host, int port, String appId, String appSecret) throws Exception {
        this.appId = appId;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        String[][] defaults = {{"A01", "1"}, {"A02", "1"}, {"A03", "1"}, {"A04", "1"}, {"A05", "SM2"}, {"A06", "256"}, {"A07", "0"},
                {"A08", "600000"}, {"A09", "6"}, {"A10", "60000"}, {"A11", "0"}, {"A12", "0"}, {"A13", "0"}, {"A14", "0"},
                {"A15", "5"}, {"A16", "10240"}, {"A17", "200"}, {"A18", "0"}, {"A19", "1"}, {"A20", "0"}, {"A21", "0"},
                {"A22", "0"}, {"A23", ""}};
        for (String[] kv : defaults) {
            config.put(kv[0], kv[1]);
        }
        server.createContext("/MAuthServer/", this::serve);
        on("/mobile/register.action", this::register);
        on("/log/uploadLog.action", p -> {
            logs.add(p.get("data"));
            return ok();
        });
        on("/mobile/getSysAppVersion.do", this::appVersion);
        on("/file/upload", p -> ok());
        on("/user/newUser.do", this::newUser);
        on("/user/refreshCode.do", this::refreshCode);
        on("/user/getUserInfo.do", this::signUp);
        on("/user/getUserState.do", this::userState);
        on("/user/lockUser.action", p -> {
            User user = signedUser(p);
            user.locked = true;
            user.unlockCode = digits(6);
            outbox.put(user.name, user.unlockCode);
            return ok();
        });
        on("/user/unlockUser.action", p -> {
            User user = signedUser(p);
            if (!user.locked || !user.unlockCode.equals(p.get("locktrade"))) {
                return error("200104", "解锁码错误");
            }
            user.locked = false;
            user.unlockCode = null;
            return ok();
        });
        on("/user/updateUser.do", p -> {
            User user = p.containsKey("uid") ? byUid(p.get("uid")) : signedUser(p);
            user.email = p.get("email");
            Map<String, Object> reply = ok();
            reply.put("email", user.email);
            return reply;
        });
        certs = new CertEndpoints(this);
        new OtpEndpoints(this);
        qrPc = new QrPcEndpoints(this);
        pdf = new PdfEndpoints(this);
        collab = new CollabEndpoints(this);
    }

    public static void main(String[] args) throws Exception {
        ImsServer server = new ImsServer("127.0.0.1", Integer.parseInt(args[0]), args[1], args[2]);
        server.start();
        System.out.println("IMS server on 127.0.0.1:" + server.port());
    }

    /** One handler for each endpoint, by its path after /MAuthServer. */
    public void on(String path, Handler handler) {
        handlers.put("/MAuthServer" + path, handler);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static Map<String, Object> ok() {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("resultcode", "000000");
        return reply;
    }

    public static Map<String, Object> error(String code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("resultcode", code);
        reply.put("resultmsg", message);
        return reply;
    }

    static final class Refused extends Exception {
        final Map<String, Object> reply;

        Refused(String code, String message) {
            super(message);
            reply = error(code, message);
        }
    }

    public String digits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && files.containsKey(path)) {
            byte[] file = files.get(path);
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
            return;
        }
        Map<String, Object> reply;
        boolean encrypt = false;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                upload(body, type.substring(type.indexOf("boundary=") + 9));
                body = new byte[0];
            }
            Map<String, String> params = form(new String(body, StandardCharsets.UTF_8));
            Handler handler = handlers.get(path);
            if (handler == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (!path.endsWith("/mobile/register.action")) {
                params = checkRequest(params);
                encrypt = "3".equals(config.get("A14"));
            }
            reply = handler.handle(params);
        } catch (Refused refused) {
            reply = refused.reply;
        } catch (Exception e) {
            reply = error("999999", String.valueOf(e));
        }
        String json = gson.toJson(reply);
        if (encrypt) {
            byte[] k = sm3(appSecret.getBytes(StandardCharsets.UTF_8));
            json = gson.toJson(Collections.singletonMap("data",
                    Base64.getEncoder().encodeToString(sm4(true, k, json.getBytes(StandardCharsets.UTF_8)))));
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The file parts of a multipart upload, kept under /MAuthServer/upload/<file name> for GET. */
    private void upload(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("filename=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd) {
                continue;
            }
            String name = part.substring(nameAt + 10, part.indexOf('"', nameAt + 10));
            byte[] content = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            files.put("/MAuthServer/upload/" + name, content);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** The request's own parameters once its check (A14) passes. */
    private Map<String, String> checkRequest(Map<String, String> params) throws Exception {
        String type = config.get("A14");
        if ("1".equals(type)) {
            if (!"2".equals(params.get("otptype")) || params.get("otpnum") == null || !params.get("otpnum").matches("\\d{6}")) {
                throw new Refused("100401", "请求校验失败");
            }
        } else if ("2".equals(type) || "3".equals(type)) {
            Map<String, String> signed = new TreeMap<>(params);
            if ("3".equals(type)) {
                byte[] k = sm3((appSecret + params.get("s_random")).getBytes(StandardCharsets.UTF_8));
                byte[] plain;
                try {
                    plain = sm4(false, k, Base64.getDecoder().decode(String.valueOf(params.get("encdata"))));
                } catch (IllegalArgumentException e) {
                    throw new Refused("100401", "请求校验失败");
                }
                signed.remove("encdata");
                signed.putAll(form(new String(plain, StandardCharsets.UTF_8)));
            }
            String hash = signed.remove("s_hash");
            StringBuilder message = new StringBuilder();
            for (String value : signed.values()) {
                message.append(value);
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(appSecret), "HmacSHA256"));
            byte[] expected = mac.doFinal(message.toString().getBytes(StandardCharsets.UTF_8));
            if (hash == null || !appId.equals(signed.get("s_appid"))
                    || !MessageDigest.isEqual(expected, Base64.getDecoder().decode(hash))) {
                throw new Refused("100401", "请求校验失败");
            }
            return signed;
        }
        return params;
    }

    static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /** SM4-CBC with PKCS#7 padding; key and IV are the two halves of k. */
    static byte[] sm4(boolean encrypt, byte[] k, byte[] data) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(Arrays.copyOf(k, 16)), Arrays.copyOfRange(k, 16, 32)));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            length += cipher.doFinal(out, length);
        } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
            throw new IllegalArgumentException(e);
        }
        return Arrays.copyOf(out, length);
    }

    private Map<String, Object> register(Map<String, String> p) throws Refused {
        if (p.get("imei") == null) {
            throw new Refused("100002", "缺少设备标识");
        }
        devices.put(p.get("imei"), p.get("deviceType") + " " + p.get("deviceVersion"));
        Map<String, Object> reply = ok();
        for (Map.Entry<String, String> kv : config.entrySet()) {
            reply.put(kv.getKey(), Base64.getEncoder().encodeToString(kv.getValue().getBytes(StandardCharsets.UTF_8)));
        }
        return reply;
    }

    /** The app's newest version code and the path of its package. */
    public void setAppVersion(String packageName, int version, String path) {
        appVersions.put(packageName, new Object[]{version, path});
    }

    private Map<String, Object> appVersion(Map<String, String> p) throws Refused {
        Object[] version = appVersions.get(p.get("apppack"));
        if (version == null) {
            throw new Refused("100404", "没有该应用");
        }
        Map<String, Object> reply = ok();
        reply.put("version", version[0]);
        reply.put("appurl", version[1]);
        return reply;
    }

    private User byUid(String uid) throws Refused {
        for (User user : users.values()) {
            if (user.uid.equals(uid)) {
                return user;
            }
        }
        throw new Refused("200001", "用户不存在");
    }

    /** The user named in the request, signed up on the requesting device. */
    public User signedUser(Map<String, String> p) throws Refused {
        User user = users.get(String.valueOf(p.get("username")));
        if (user == null || !user.signedUp || !String.valueOf(p.get("imei")).equals(user.imei)) {
            throw new Refused("200001", "用户不存在");
        }
        return user;
    }

    private Map<String, Object> newUser(Map<String, String> p) throws Refused {
        String name = p.get("username");
        if (name == null || users.containsKey(name)) {
            throw new Refused("200002", "用户已存在");
        }
        User user = new User();
        user.name = name;
        user.realName = p.get("realname");
        user.mobile = p.get("mobile");
        user.email = p.get("email");
        user.flag = Integer.parseInt(p.get("flag"));
        if ((user.flag == 1 && user.email == null) || (user.flag == 2 && user.mobile == null)) {
            throw new Refused("200003", "缺少接收注册码的邮箱或手机号");
        }
        user.isToken = Integer.parseInt(p.get("istoken"));
        user.uid = String.valueOf(100000 + users.size());
        newSignCode(user);
        users.put(name, user);
        Map<String, Object> reply = ok();
        reply.put("uid", user.uid);
        return reply;
    }

    private void newSignCode(User user) {
        user.signCode = digits(6);
        user.codeTime = System.currentTimeMillis();
        outbox.put(user.name, user.signCode);
    }

    private Map<String, Object> refreshCode(Map<String, String> p) throws Refused {
        User user = p.containsKey("uid") ? byUid(p.get("uid")) : users.get(String.valueOf(p.get("username")));
        if (user == null) {
            throw new Refused("200001", "用户不存在");
        }
        newSignCode(user);
        Map<String, Object> reply = ok();
        reply.put("code", user.signCode);
        return reply;
    }

    private Map<String, Object> signUp(Map<String, String> p) throws Refused {
        User user = users.get(String.valueOf(p.get("username")));
        long expire = Long.parseLong(config.get("A08"));
        if (user == null || user.signCode == null || !user.signCode.equals(p.get("tattedcode"))
                || System.currentTimeMillis() - user.codeTime > expire) {
            throw new Refused("200101", "注册码错误或已过期");
        }
        user.signCode = null;
        user.signedUp = true;
        user.imei = p.get("imei");
        Map<String, Object> reply = ok();
        reply.put("mobile", user.mobile == null ? "" : user.mobile);
        reply.put("realname", user.realName);
        reply.put("email", user.email == null ? "" : user.email);
        reply.put("iscert", Integer.parseInt(config.get("A02")));
        reply.put("istoken", user.isToken);
        reply.put("keylength", Integer.parseInt(config.get("A06")));
        reply.put("algorithm", config.get("A05"));
        collabSeed(user, p, reply);
        return reply;
    }

    /** With A11=1, a new collaborative OTP seed for the user, sent encrypted to the request's sm2pubkey. */
    void collabSeed(User user, Map<String, String> p, Map<String, Object> reply) throws Refused {
        if ("1".equals(config.get("A11")) && p.get("sm2pubkey") != null) {
            user.collabSeed = new byte[32];
            random.nextBytes(user.collabSeed);
            try {
                reply.put("seed", Base64.getEncoder().encodeToString(
                        SM2Impl.encrypt(user.collabSeed, Base64.getDecoder().decode(p.get("sm2pubkey")))));
            } catch (IOException e) {
                throw new Refused("200102", "种子加密失败");
            }
        }
    }

    private Map<String, Object> userState(Map<String, String> p) throws Refused {
        User user = signedUser(p);
        Map<String, Object> reply = ok();
        reply.put("username", user.name);
        reply.put("status", user.locked ? "locked" : "online");
        reply.put("netpassstate", user.netpassState);
        reply.put("certstate", user.certState);
        return reply;
    }
}
