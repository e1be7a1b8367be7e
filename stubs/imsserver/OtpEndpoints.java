// Part of the stand-in IMS server: OTP seeds. It makes a seed, sends it SM2-encrypted to the sm2pubkey
// the SDK sends (with the seeds of the user's PCs, if any), keeps it, and computes the user's code
// the way a token does (GM/T 0021 with SM3, see code()).
package imsserver;

import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OtpEndpoints {
    private final SecureRandom random = new SecureRandom();

    OtpEndpoints(ImsServer server) {
        ImsServer.Handler seed = p -> {
            ImsServer.User user = server.signedUser(p);
            byte[] pub = Base64.getDecoder().decode(p.get("sm2pubkey"));
            user.seed = new byte[32];
            random.nextBytes(user.seed);
            Map<String, Object> reply = ImsServer.ok();
            reply.put("seed", CertEndpoints.b64(SM2Impl.encrypt(user.seed, pub)));
            List<Map<String, String>> pcSeeds = new ArrayList<>();
            for (Map.Entry<String, byte[]> pc : user.pcSeeds.entrySet()) {
                Map<String, String> item = new HashMap<>();
                item.put("seedId", pc.getKey());
                item.put("seed", CertEndpoints.b64(SM2Impl.encrypt(pc.getValue(), pub)));
                pcSeeds.add(item);
            }
            if (!pcSeeds.isEmpty()) {
                reply.put("pcseeds", pcSeeds);
            }
            return reply;
        };
        server.on("/otp/getOptKey.action", seed);
        server.on("/otp/updateOptKey.do", seed);
    }

    /** The code of a seed at a time: S = SM3(seed || time/step as 8 bytes || challenge), 4-byte words summed mod 2^32, mod 10^digits. */
    public static String code(byte[] seed, long timeSeconds, String challenge, int digits, int stepSeconds) {
        ByteBuffer input = ByteBuffer.allocate(seed.length + 8 + (challenge == null ? 0 : challenge.getBytes().length));
        input.put(seed).putLong(timeSeconds / stepSeconds);
        if (challenge != null) {
            input.put(challenge.getBytes());
        }
        ByteBuffer s = ByteBuffer.wrap(ImsServer.sm3(input.array()));
        long sum = 0;
        while (s.hasRemaining()) {
            sum = (sum + (s.getInt() & 0xffffffffL)) & 0xffffffffL;
        }
        StringBuilder code = new StringBuilder(Long.toString(sum % (long) Math.pow(10, digits)));
        while (code.length() < digits) {
            code.insert(0, '0');
        }
        return code.toString();
    }
}
