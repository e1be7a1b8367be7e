// Part of the stand-in IMS server: QR-code login for PC sessions and PC binding. A PC asks the server
// (issueLoginQr, issueBindCode) for a login QR text "business|random|time" or a bind code; the phone
// answers through the SDK, by signature (flags 1 raw, 2 attached, 3 detached) or by OTP (flag 0).
package imsserver;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class QrPcEndpoints {
    public static final class Session {
        public String pcimei, business, time, user;
        public boolean loggedIn;
    }

    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> bindCodes = new ConcurrentHashMap<>();
    private final List<Map<String, String>> loginLog = new ArrayList<>();
    private final ImsServer server;

    QrPcEndpoints(ImsServer server) {
        this.server = server;
        server.on("/qrcode/loginByQRCode.action", this::qrLogin);
        server.on("/mobilePC/bindPC.do", p -> {
            ImsServer.User user = server.signedUser(p);
            String code = bindCodes.get(String.valueOf(p.get("pcimei")));
            if (code == null || !code.equals(p.get("bindcode"))) {
                throw new ImsServer.Refused("400101", "绑定码错误");
            }
            bindCodes.remove(p.get("pcimei"));
            user.pcs.put(p.get("pcimei"), p.get("pcname"));
            return ImsServer.ok();
        });
        server.on("/mobilePC/getPcList.do", p -> {
            List<Map<String, String>> list = new ArrayList<>();
            for (Map.Entry<String, String> pc : server.signedUser(p).pcs.entrySet()) {
                Map<String, String> item = new HashMap<>();
                item.put("pcimei", pc.getKey());
                item.put("pcname", pc.getValue());
                list.add(item);
            }
            Map<String, Object> reply = ImsServer.ok();
            reply.put("pcList", list);
            return reply;
        });
        server.on("/mobilePC/mobileUserLog.do", p -> {
            ImsServer.User user = server.signedUser(p);
            List<Map<String, String>> list = new ArrayList<>();
            synchronized (loginLog) {
                for (Map<String, String> entry : loginLog) {
                    if (entry.get("username").equals(user.name) && entry.get("pcimei").equals(p.get("pcimei"))) {
                        list.add(entry);
                    }
                }
            }
            Map<String, Object> reply = ImsServer.ok();
            reply.put("logList", list);
            return reply;
        });
        server.on("/cert/registNewDevice.do", p -> {
            ImsServer.User user = server.users.get(String.valueOf(p.get("username")));
            if (user == null || !user.signedUp || !String.valueOf(p.get("oldimei")).equals(user.imei)) {
                throw new ImsServer.Refused("400201", "原设备不符");
            }
            user.imei = p.get("val");
            user.pushId = p.get("pushid");
            Map<String, Object> reply = ImsServer.ok();
            reply.put("mobile", user.mobile == null ? "" : user.mobile);
            reply.put("realname", user.realName);
            server.collabSeed(user, p, reply);
            return reply;
        });
        server.on("/mobilePC/getPushId.do", p -> {
            ImsServer.User user = server.signedUser(p);
            if (p.get("pushid") != null && !p.get("pushid").isEmpty()) {
                user.pushId = p.get("pushid");
            }
            Map<String, Object> reply = ImsServer.ok();
            reply.put("pushId", user.pushId == null ? "" : user.pushId);
            return reply;
        });
    }

    /** A PC's login QR text. */
    public String issueLoginQr(String pcimei) {
        Session session = new Session();
        session.pcimei = pcimei;
        session.business = "pclogin";
        session.time = String.valueOf(System.currentTimeMillis());
        String random = server.digits(16);
        sessions.put(random, session);
        return session.business + "|" + random + "|" + session.time;
    }

    /** A PC's bind code, shown on the PC and typed on the phone. */
    public String issueBindCode(String pcimei) {
        String code = server.digits(8);
        bindCodes.put(pcimei, code);
        return code;
    }

    private Map<String, Object> qrLogin(Map<String, String> p) throws Exception {
        ImsServer.User user = server.signedUser(p);
        String random = String.valueOf(p.get("random"));
        Session session = sessions.get(random);
        long expire = Long.parseLong(server.config.get("A10"));
        if (session == null || session.loggedIn || !session.time.equals(p.get("time"))
                || System.currentTimeMillis() - Long.parseLong(session.time) > expire) {
            throw new ImsServer.Refused("400001", "二维码已失效");
        }
        String signed = String.valueOf(p.get("signeddata"));
        boolean ok;
        switch (String.valueOf(p.get("flag"))) {
            case "0":
                long now = System.currentTimeMillis() / 1000;
                ok = user.seed != null && (signed.equals(OtpEndpoints.code(user.seed, now, random, 6, 60))
                        || signed.equals(OtpEndpoints.code(user.seed, now - 60, random, 6, 60)));
                break;
            case "1":
                X509Certificate cert = user.cert;
                ok = cert != null && CertEndpoints.verifyRaw(cert.getPublicKey(), random.getBytes(), Base64.getDecoder().decode(signed));
                break;
            case "2":
                byte[] content = server.certs.verifySigned(signed, null);
                ok = content != null && random.equals(new String(content));
                break;
            case "3":
                ok = server.certs.verifySigned(signed, random.getBytes()) != null;
                break;
            default:
                ok = false;
        }
        Map<String, String> entry = new HashMap<>();
        entry.put("username", user.name);
        entry.put("pcimei", session.pcimei);
        entry.put("time", String.valueOf(System.currentTimeMillis()));
        entry.put("result", ok ? "success" : "failed");
        synchronized (loginLog) {
            loginLog.add(entry);
        }
        if (!ok) {
            throw new ImsServer.Refused("400002", "扫码认证失败");
        }
        session.loggedIn = true;
        session.user = user.name;
        return ImsServer.ok();
    }
}
