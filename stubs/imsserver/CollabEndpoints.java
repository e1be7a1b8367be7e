// Part of the stand-in IMS server: its half of two-party SM2 (A11=1, see Jointer). It keeps a key
// share per user (genenrateKey.do), answers each signature the device starts (getSignedValNew.do,
// checked by the code of the user's collaborative OTP seed from sign-up), and with A20=1 builds the
// certificate request itself: it starts that signature and the device answers (cdata, flag=1).
package imsserver;

import cn.com.brivotia.mobile.android.Jointer;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

public final class CollabEndpoints {
    private static final ECPoint G = SM2Impl.DOMAIN.getG();
    private static final BigInteger N = SM2Impl.DOMAIN.getN();
    private final SecureRandom random = new SecureRandom();
    private final ImsServer server;

    CollabEndpoints(ImsServer server) {
        this.server = server;
        server.on("/user/genenrateKey.do", p -> {
            ImsServer.User user = server.signedUser(p);
            Map<String, Object> reply = ImsServer.ok();
            reply.put("publickey", newShare(user));
            reply.put("algorithm", server.config.get("A05"));
            reply.put("keylength", server.config.get("A06"));
            return reply;
        });
        server.on("/user/getSignedValNew.do", this::signedValue);
    }

    /** A new server share d2 for the user; gives d2^-1·G (Base64 04||x||y). */
    private String newShare(ImsServer.User user) {
        user.share = BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), random);
        return CertEndpoints.b64(G.multiply(user.share.modInverse(N)).normalize().getEncoded(false));
    }

    private Map<String, Object> signedValue(Map<String, String> p) throws Exception {
        ImsServer.User user = server.signedUser(p);
        long now = System.currentTimeMillis() / 1000;
        String num = p.get("num");
        if (user.collabSeed == null || !(OtpEndpoints.code(user.collabSeed, now, null, 6, 60).equals(num)
                || OtpEndpoints.code(user.collabSeed, now - 60, null, 6, 60).equals(num))) {
            throw new ImsServer.Refused("200201", "协同口令错误");
        }
        Map<String, Object> reply = ImsServer.ok();
        if (p.containsKey("cpub")) {
            reply.put("spub", newShare(user));
            String userKey = CertEndpoints.b64(Jointer.userKey(user.share, p.get("cpub")));
            String dn = "CN=" + user.name + "@" + p.get("imei") + (server.config.get("A23").isEmpty() ? "" : "," + server.config.get("A23"));
            Jointer jointer = new Jointer();
            user.requestInfo = jointer.genSM2P10RequestInfoNative(dn, userKey, false);
            byte[][] init = jointer.signPlainInitNative(0, user.requestInfo, userKey);
            user.session = init[0];
            reply.put("cdata", CertEndpoints.b64(init[1]));
            return reply;
        }
        if (user.share == null) {
            throw new ImsServer.Refused("200202", "没有协同密钥");
        }
        reply.put("data", CertEndpoints.b64(Jointer.coSign(user.share, Base64.getDecoder().decode(p.get("initdata")))));
        return reply;
    }

    /** The PKCS#10 (Base64) the server started, with the device's answer to its signature. */
    String serverP10(ImsServer.User user, String deviceAnswer) throws Exception {
        byte[] signature = Jointer.combine(user.share, user.session, Base64.getDecoder().decode(deviceAnswer), null);
        return new Jointer().makeSM2P10Native(user.requestInfo, CertEndpoints.b64(signature));
    }
}
