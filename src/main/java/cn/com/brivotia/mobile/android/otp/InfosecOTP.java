/*
 * Keeps per-name OTP state in UserKeys under the "otp" namespace and computes codes from it.
 * getPubKey must run first, because it creates the transport key pair. writeSeed then SM2-decrypts
 * the delivered seed with that pair's private key and saves it together with a PIN. getOTP checks
 * the PIN on every call before hashing. compute is static and can be used directly with any seed.
 */
package cn.com.brivotia.mobile.android.otp;

import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.cert.UserKeys;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM3Digest;

import java.nio.ByteBuffer;

/**
 * 动态令牌：种子以SM2加密到本机为该名称生成的传输公钥后下发，解密后在本机保存，PIN码保护其使用。
 * 口令按GM/T 0021的SM3方式计算：S = SM3(种子 || T || Q)，T为 时间/步长 的8字节大端整数，
 * Q为挑战码（可无）；S按4字节大端分组求和取模2^32，再对10^位数取模，左补0。
 */
public class InfosecOTP {

    private static UserKeys keys(String name) {
        return UserKeys.of("otp", name);
    }

    public static String compute(byte[] seed, long timeSeconds, String challenge, int digits, int stepSeconds) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(seed);
        // The counter is timeSeconds / stepSeconds as 8 big-endian bytes. For example, 90 s with a
        // 30 s step gives counter 3, written as 00 00 00 00 00 00 00 03. A stepSeconds of 0 throws
        // ArithmeticException.
        sm3.update(ByteBuffer.allocate(8).putLong(timeSeconds / stepSeconds).array());
        if (challenge != null) {
            // The challenge is encoded with the default charset. A null challenge and "" both add
            // no bytes, so they give the same code.
            sm3.update(challenge.getBytes());
        }
        byte[] s = new byte[32];
        sm3.digest(s);
        long od = 0;
        // Adds the eight 4-byte words as unsigned values in a long. The sum stays below 2^35, and
        // the mask on the next use keeps its low 32 bits, which is the sum mod 2^32.
        for (int i = 0; i < 32; i += 4) {
            od += ByteBuffer.wrap(s, i, 4).getInt() & 0xffffffffL;
        }
        // For example, digits 6 gives modulus 1000000, and a reduced value of 4321 is returned as
        // "004321".
        long modulus = (long) Math.pow(10, digits);
        return String.format("%0" + digits + "d", (od & 0xffffffffL) % modulus);
    }

    public String getOTP(String name, String pin, String label, long timeSeconds, String challenge, int digits, int stepSeconds) {
        UserKeys keys = keys(name);
        byte[] seed = keys.getBytes("seed");
        // A missing seed or any PIN status other than PIN_OK returns null and records -20. The
        // message tells which check failed.
        if (seed == null || keys.checkPin(pin) != UserKeys.PIN_OK) {
            IMSError.record(-20, seed == null ? "没有令牌种子" : "PIN码错误", null);
            return null;
        }
        return compute(seed, timeSeconds, challenge, digits, stepSeconds);
    }

    public String getOTPNative(String name, String pin, String label, long timeSeconds, String challenge, int digits, int stepSeconds) {
        return getOTP(name, pin, label, timeSeconds, challenge, digits, stepSeconds);
    }

    /** Base64 of the 65-byte SM2 public key that seeds for this name are encrypted to */
    public String getPubKey(String name) {
        UserKeys keys = keys(name);
        // The pair is created only once per name, so repeat calls return the same stored public
        // key.
        if (keys.get("transportPub") == null) {
            byte[] pri = new byte[32];
            byte[] pub = new byte[65];
            SM2Impl.genKeyPair(pri, pub);
            keys.putBytes("transportPri", pri).putBytes("transportPub", pub).save();
        }
        return keys.get("transportPub");
    }

    public boolean writeSeed(String name, String seedCipherB64, String pin) {
        UserKeys keys = keys(name);
        byte[] pri = keys.getBytes("transportPri");
        // If no transport private key is stored for this name, nothing is decrypted and the write
        // fails with -21.
        byte[] seed = pri == null ? null : SM2Impl.decrypt(Base64.decode(seedCipherB64, Base64.NO_WRAP), pri);
        if (seed == null) {
            IMSError.record(-21, "令牌种子解密失败", null);
            return false;
        }
        // The seed and PIN are stored together, and the result is what save() reports.
        return keys.putBytes("seed", seed).setPin(pin).save();
    }

    public int verifyPINNative(String name, String pin) {
        return keys(name).checkPin(pin);
    }

    public boolean clearData(String name) {
        return keys(name).delete();
    }

    public boolean checkSeedNative(String name) {
        return keys(name).get("seed") != null;
    }

    public boolean changePINNative(String name, String oldPin, String newPin) {
        return keys(name).changePin(oldPin, newPin);
    }
}
