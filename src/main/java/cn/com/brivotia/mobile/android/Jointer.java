/*
 * Device side of collaborative SM2, with the device share kept in UserKeys under a PIN.
 * genHomoP10PubKeyNative creates a pending share under a random label; genSM2P10RequestInfoNative
 * and makeSM2P10Native build a PKCS#10 around the public key; importHomoSignCertNative then moves
 * the share into the user's "cert" entry and deletes the pending one. A signature the device
 * starts runs signHashInitNative or signPlainInitNative, then signFinalNative with the server's
 * answer; one the server starts goes through doSignForServerNative. Paillier keys live only in a
 * static map keyed by handle, shared by all instances and threads until deleteHomoKeyNative
 * removes them. xtsignCallback fetches a signed value over HTTP(S), authenticated with an OTP from
 * the collaborative seed.
 */
package cn.com.brivotia.mobile.android;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.cert.UserKeys;
import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.net.InfosecHttpsURLConnection;
import cn.com.brivotia.mobile.android.net.InfosecURLStreamHandler;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Util;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM3Digest;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-party (collaborative) SM2: the device keeps a share d1 (under the PIN, like a certificate
 * key), the server a share d2, and the user's key is d = (d1·d2)^-1 - 1, so its public key is
 * d1^-1·(d2^-1·G) - G. The initiator of a signature sends Q1 = k1·G and e, the helper answers (see
 * coSign) and the initiator combines: s = d1·k1·s2 + d1·s3 - r. With a homomorphic (Paillier) key
 * the init data carries Enc(k1) and the answer one ciphertext. xtsignCallback is reached by name.
 */
@Keep
public class Jointer {
    /**
     * UserKeys namespace for shares created before their certificate is imported; entries are
     * keyed by the random label and deleted by importHomoSignCertNative.
     */
    private static final String PENDING = "collab_pending";
    /**
     * Signature algorithm identifier that makeSM2P10Native writes into the certification request.
     */
    private static final ASN1ObjectIdentifier SM3_WITH_SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
    /**
     * Order of the SM2 group; all scalar arithmetic below is reduced mod N, and shares and nonces
     * lie in [1, N-1].
     */
    private static final BigInteger N = SM2Impl.DOMAIN.getN();
    private static final ECPoint G = SM2Impl.DOMAIN.getG();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Paillier keys by handle: element 0 is the modulus n = p·q, element 1 is lambda. An unknown
     * handle such as 0 makes get return null, which selects the non-homomorphic path in both
     * signHashInitNative and signFinalNative.
     */
    private static final Map<Long, BigInteger[]> HOMO_KEYS = new ConcurrentHashMap<>();
    /**
     * incrementAndGet hands out 1, 2, …, so handle 0 never names a key.
     */
    private static final AtomicLong HOMO_HANDLES = new AtomicLong();
    /**
     * Set by setUser; fetchSignedValue uses it for the request and for the OTP seed name, so it
     * must be set before a signature reaches xtsignCallback.
     */
    @Keep
    private String userName;
    @Keep
    private int errCode;

    public void setUser(String userName) {
        this.userName = userName;
    }

    /**
     * Called by name (see InfosecSign.makeXTSignAndEnvelopeNative), blocks the calling thread
     * until the network fetch on a worker thread finishes. Returns null if the fetch fails or is
     * interrupted.
     */
    @Keep
    private String xtsignCallback(byte[] inData) {
        String outData = null;
        // The fetch runs on a new thread while this one waits in get; exceptions thrown by
        // fetchSignedValue arrive here wrapped in ExecutionException.
        FutureTask<String> task = new FutureTask<>(() -> fetchSignedValue(inData));

        new Thread(task).start();
        try {
            outData = task.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return outData;
    }

    /**
     * Posts the init data and returns the "data" field of the JSON reply. A null map from
     * doAuthentication, a status other than 200, or a missing "data" field each throws.
     */
    private String fetchSignedValue(byte[] inData) throws IOException, JSONException {

        HttpURLConnection con;
        String trustCert = IMSSdk.networkInterface.getSSLTrustCert();
        String address = IMSSdk.networkInterface.getExactHost()
                .concat("/")
                .concat(IMSSdk.APP_NAME)
                .concat("/user/getSignedValNew.do");

        URL url = new URL(address);
        // For https, a custom stream handler opens the connection so that a configured trust
        // certificate can be applied; plain http uses the platform connection.
        if ("https".equalsIgnoreCase(url.getProtocol())) {
            InfosecURLStreamHandler streamHandler = new InfosecURLStreamHandler();
            con = (InfosecHttpsURLConnection) streamHandler.openConnection(new URL(address));
            if (!TextUtils.isEmpty(trustCert)) {
                InfosecHttpsURLConnection httpsCon = (InfosecHttpsURLConnection) con;
                httpsCon.setTrustCert(trustCert);
            }
        } else {
            con = (HttpURLConnection) url.openConnection();
        }
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.connect();

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("username", userName);
        requestParams.put("initdata", Base64.encodeToString(inData, Base64.NO_WRAP));
        InfosecOTP otp = new InfosecOTP();
        String seedName = userName.concat("_").concat("COLLABORATIVE_OTP_SEED");
        // The OTP comes from the collaborative seed at the current time in whole seconds, so the
        // server must check it against the same seed.
        requestParams.put("num", otp.getOTP(
                seedName, userName, "GUOMI", System.currentTimeMillis() / 1000, null, 6, 60)
        );
        requestParams.put("imei", DeviceInfo.getDeviceId(IMSSdk.mContext));

        // Assumes the network interface is a VolleyNetwork; the returned map replaces the original
        // and is what gets encoded.
        requestParams = ((VolleyNetwork) IMSSdk.networkInterface).doAuthentication(requestParams);
        if (null == requestParams) {
            throw new IOException("请求数据编码失败");
        }
        byte[] body = encodeParameters(requestParams, "UTF-8");
        OutputStream os = con.getOutputStream();
        os.write(body);

        int responseCode = con.getResponseCode();

        if (200 == responseCode) {
            InputStream is = con.getInputStream();
            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = is.read(buff)) > 0) {
                bytesOutputStream.write(buff, 0, len);
            }

            JSONObject jsonObject = new JSONObject(bytesOutputStream.toString());

            IMSAction action = new IMSAction(IMSSdk.mContext);
            // With API check type 3, the reply passes through the HMAC decode step before "data"
            // is read.
            if (3 == action.getApiCheckType()) {
                jsonObject = NetworkInterface.handleHMacDecodeAuth(jsonObject);
            }
            return jsonObject.getString("data");
        } else {
            throw new IOException("invalid response ".concat(String.valueOf(responseCode)).concat(":").concat(con.getResponseMessage()));
        }
    }

    /**
     * Form-encodes the entries as key=value pairs joined by '&'. A trailing '&' is left after the
     * last pair, an empty map gives an empty body, and a null value throws from URLEncoder.
     */
    private byte[] encodeParameters(Map<String, String> params, String encode) {
        StringBuilder buff = new StringBuilder();

        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                buff.append(URLEncoder.encode(entry.getKey(), encode));
                buff.append('=');
                buff.append(URLEncoder.encode(entry.getValue(), encode));
                buff.append('&');
            }

            return buff.toString().getBytes(encode);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("不支持的编码格式: " + encode, e);
        }
    }

    @Keep
    public native byte[] PKCS7DecryptWithPINNative(String certId, String pin, String decodeKey, String cipher);

    @Keep
    public native String PKCS7GetC1WithEnvelopeNative(String keyId, String envelope);

    @Keep
    public native byte[] cryptoEncryptWithDekNative(String keyId, String pin, int algorithm, int type, int mode, boolean padding, String seedStr, byte[] seed);

    @Keep
    public native byte[] cryptoHmacWithDekNative(String keyId, String pin, String seed, String seedStr, byte[] bytes);

    public native boolean deleteHomoP10KeyNative(String keyId, String pin);

    @Keep
    public native String doDecryptForServerNative(String keyId, String pin, String cipher);

    /** This device's half of a signature the server started (data: its init data, Base64). */
    public String doSignForServerNative(String userName, String keyLabel, String pin, String data) {
        // Plays the helper role of coSign with the device share. Malformed Base64 or init data
        // throws a RuntimeException, which is recorded with code -13 and gives null.
        BigInteger d1 = share(userName, keyLabel, pin);
        try {
            return d1 == null ? null : Base64.encodeToString(coSign(d1, Base64.decode(data, Base64.NO_WRAP)), Base64.NO_WRAP);
        } catch (RuntimeException e) {
            IMSError.record(-13, "协同签名失败", e);
            return null;
        }
    }

    /** DER CertificationRequestInfo for the subject and the SM2 public key (Base64 04||x||y). */
    @Keep
    public byte[] genSM2P10RequestInfoNative(String subject, String publicKey, boolean isHome) {
        // The subject gets a "CN=" prefix unless it already starts with one, so "abc" becomes
        // "CN=abc". The attribute set is left empty.
        try {
            SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(
                    InfosecCert.publicKey(Base64.decode(publicKey, Base64.NO_WRAP)).getEncoded());
            return new CertificationRequestInfo(new X500Name(subject.startsWith("CN=") ? subject : "CN=" + subject), key, new DERSet())
                    .getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            IMSError.record(-13, "生成证书请求失败", e);
            return null;
        }
    }

    /**
     * A new device share d1, kept under the PIN by a new label: {label, d1^-1·G, and with the
     * server's d2^-1·G the user's public key} (Base64 04||x||y).
     */
    public String[] genHomoP10PubKeyNative(String pin, String serverPubKey) {
        // The share is saved as 32 unsigned big-endian bytes under the PIN before anything is
        // returned, so a later share(null, label, pin) finds it. The third element is null when
        // serverPubKey is null.
        BigInteger d1 = scalar();
        String label = UUID.randomUUID().toString();
        UserKeys.of(PENDING, label).putBytes("pri", BigIntegers.asUnsignedByteArray(32, d1)).setPin(pin).save();
        return new String[]{label, Base64.encodeToString(G.multiply(d1.modInverse(N)).normalize().getEncoded(false), Base64.NO_WRAP),
                serverPubKey == null ? null : Base64.encodeToString(userKey(d1, serverPubKey), Base64.NO_WRAP)};
    }

    /** The encryption certificate (p7dataenc) and its key, under the temporary key of decryptCipherNative. */
    public boolean importHomoEncCertNative(String userName, String keyLabel, String pin, String p7dataenc, String encPrivateKey, byte[] tempKey) {
        // The share lookup only requires a correct PIN for the user's key (or the label's pending
        // key when userName is null); the share value itself is not used in the import.
        return share(userName, keyLabel, pin) != null && new InfosecCert().importEncCert(userName, p7dataenc, encPrivateKey, tempKey);
    }

    /** Makes the labelled share the user's key, with its certificate from the p7b. */
    public boolean importHomoSignCertNative(String p7b, String userName, String pin, String keyLabel, String serverPubKey) {
        // The share is read by label only, so it must still be pending. The user's entry is
        // rewritten with it and the computed public key, clearing cert, encCert and encPri.
        // Because of the && short-circuit, the pending entry is deleted only if importCert
        // succeeds; otherwise it remains.
        BigInteger d1 = share(null, keyLabel, pin);
        if (d1 == null) {
            return false;
        }
        UserKeys.of("cert", userName).putBytes("pri", BigIntegers.asUnsignedByteArray(32, d1)).putBytes("pub", userKey(d1, serverPubKey))
                .put("cert", null).put("encCert", null).put("encPri", null).setPin(pin).save();
        return new InfosecCert().importCert(p7b, userName) && UserKeys.of(PENDING, keyLabel).delete();
    }

    /** Base64 PKCS#10 of the request info and its raw SM3withSM2 signature (Base64 DER). */
    @Keep
    public String makeSM2P10Native(byte[] requestInfo, String signature) {
        // signature must be the DER sequence of r and s, as combine produces; it becomes the bit
        // string content unchanged.
        try {
            CertificationRequest request = new CertificationRequest(CertificationRequestInfo.getInstance(requestInfo),
                    new AlgorithmIdentifier(SM3_WITH_SM2), new DERBitString(Base64.decode(signature, Base64.NO_WRAP)));
            return Base64.encodeToString(request.getEncoded(ASN1Encoding.DER), Base64.NO_WRAP);
        } catch (Exception e) {
            IMSError.record(-13, "生成证书请求失败", e);
            return null;
        }
    }

    public native String setServerKeyNative(String keyId, String sessionId, String pin);

    /**
     * The signature (Base64 DER r,s) from the session of the init call and the server's answer,
     * with the user's share (userName) or a pending one (keyLabel).
     */
    public String signFinalNative(String userName, String keyLabel, long hKey, String pin, byte[] session, String serverData, boolean homo) {
        // hKey must be the handle used in the matching init call. An unknown handle makes combine
        // read the answer as plain r||s2||s3, and session is the 32-byte k1 that init returned.
        BigInteger d1 = share(userName, keyLabel, pin);
        if (d1 == null) {
            return null;
        }
        try {
            return Base64.encodeToString(combine(d1, session, Base64.decode(serverData, Base64.NO_WRAP), HOMO_KEYS.get(hKey)), Base64.NO_WRAP);
        } catch (Exception e) {
            IMSError.record(-13, "合成协同签名失败", e);
            return null;
        }
    }

    /** {session, init data} for a digest e = SM3(Z||M). */
    public byte[][] signHashInitNative(long hKey, byte[] buff) {
        // buff must be the 32-byte digest, because coSign reads e from bytes 65–96. The init data
        // is Q1 (65 bytes), then e, then with a Paillier key the modulus in L bytes and Enc(k1) in
        // 2L bytes, where L = ceil(bits/8). For example, a 2048-bit n gives L = 256 and 97 + 256 +
        // 512 = 865 bytes.
        BigInteger k1 = scalar();
        byte[] init = Arrays.concatenate(G.multiply(k1).normalize().getEncoded(false), buff);
        BigInteger[] paillier = HOMO_KEYS.get(hKey);
        if (paillier != null) {
            int length = (paillier[0].bitLength() + 7) / 8;
            init = Arrays.concatenate(init, BigIntegers.asUnsignedByteArray(length, paillier[0]),
                    BigIntegers.asUnsignedByteArray(2 * length, paillierEncrypt(paillier[0], k1)));
        }
        return new byte[][]{BigIntegers.asUnsignedByteArray(32, k1), init};
    }

    /** Like signHashInitNative over the plain data, for the Base64 public key of its signer. */
    public byte[][] signPlainInitNative(long hKey, byte[] buff, String publicKey) {
        // The digest is SM3(Z||buff), with Z built from the ID that SM2Id gives for "SIGN" and the
        // key's x||y (the leading 04 byte is dropped).
        byte[] pub = Base64.decode(publicKey, Base64.NO_WRAP);
        return signHashInitNative(hKey, sm3(SM2Util.getZA(SM2Id.getSignId("SIGN").getBytes(), Arrays.copyOfRange(pub, 1, pub.length)), buff));
    }

    /**
     * SM2 decryption of cipher (04||C1||C3||C2) sent to the user's key, with the server's part
     * d2^-1·C1 (cData): d·C1 = d1^-1·(d2^-1·C1) - C1.
     */
    public byte[] decryptCipherNative(String userName, String keyLabel, String pin, String cData, byte[] cipher) {
        BigInteger d1 = share(userName, keyLabel, pin);
        if (d1 == null) {
            return null;
        }
        try {
            // Cipher layout read here: bytes 0–64 are C1 as an uncompressed point, bytes 65–96 are
            // C3, and the rest is C2.
            ECPoint c1 = SM2Impl.DOMAIN.getCurve().decodePoint(Arrays.copyOfRange(cipher, 0, 65));
            ECPoint shared = SM2Impl.DOMAIN.getCurve().decodePoint(Base64.decode(cData, Base64.NO_WRAP)).multiply(d1.modInverse(N)).subtract(c1).normalize();
            byte[] x2 = BigIntegers.asUnsignedByteArray(32, shared.getAffineXCoord().toBigInteger());
            byte[] y2 = BigIntegers.asUnsignedByteArray(32, shared.getAffineYCoord().toBigInteger());
            byte[] m = Arrays.copyOfRange(cipher, 97, cipher.length);
            // The key stream is SM3(x2||y2||ct), with a 32-bit big-endian counter ct starting at
            // 1, and is XORed into a copy of C2 32 bytes at a time. For example, a 40-byte C2 uses
            // ct = 1 and 2, and the second block covers only its last 8 bytes.
            for (int ct = 1; (ct - 1) * 32 < m.length; ct++) {
                byte[] t = sm3(x2, y2, new byte[]{(byte) (ct >>> 24), (byte) (ct >>> 16), (byte) (ct >>> 8), (byte) ct});
                for (int i = 0; i < 32 && (ct - 1) * 32 + i < m.length; i++) {
                    m[(ct - 1) * 32 + i] ^= t[i];
                }
            }
            // The plaintext is returned only if SM3(x2||m||y2) matches C3; a mismatch records -13
            // and returns null.
            if (Arrays.constantTimeAreEqual(sm3(x2, m, y2), Arrays.copyOfRange(cipher, 65, 97))) {
                return m;
            }
            IMSError.record(-13, "协同解密失败", null);
        } catch (RuntimeException e) {
            IMSError.record(-13, "协同解密失败", e);
        }
        return null;
    }

    private static byte[] sm3(byte[]... parts) {
        SM3Digest sm3 = new SM3Digest();
        for (byte[] part : parts) {
            sm3.update(part);
        }
        byte[] out = new byte[32];
        sm3.digest(out);
        return out;
    }

    /** A homomorphic (Paillier) key of keyType bits, by handle. */
    public long createHomoKeyNative(int keyType) {
        // p and q each have keyType/2 bits, so n has keyType or keyType−1 bits. lambda =
        // (p−1)(q−1)/gcd(p−1, q−1) = lcm(p−1, q−1), which combine uses to decrypt.
        BigInteger p = BigInteger.probablePrime(keyType / 2, RANDOM);
        BigInteger q = BigInteger.probablePrime(keyType / 2, RANDOM);
        BigInteger lambda = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)).divide(p.subtract(BigInteger.ONE).gcd(q.subtract(BigInteger.ONE)));
        long handle = HOMO_HANDLES.incrementAndGet();
        HOMO_KEYS.put(handle, new BigInteger[]{p.multiply(q), lambda});
        return handle;
    }

    public void deleteHomoKeyNative(long hKey) {
        HOMO_KEYS.remove(hKey);
    }

    /** A random scalar in [1, n-1]. */
    private static BigInteger scalar() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
    }

    /** The device's share: the user's, or the pending one of a label; null if missing or the PIN is wrong. */
    private static BigInteger share(String userName, String keyLabel, String pin) {
        // With a user name, the user's "cert" entry is used and keyLabel is ignored; otherwise the
        // pending entry of keyLabel is used, and a null label becomes the string "null". Failures
        // are recorded with code -14, and the bytes are read as an unsigned big-endian number.
        UserKeys keys = userName != null ? UserKeys.of("cert", userName) : UserKeys.of(PENDING, String.valueOf(keyLabel));
        byte[] d1 = keys.getBytes("pri");
        if (d1 == null || keys.checkPin(pin) != UserKeys.PIN_OK) {
            IMSError.record(-14, d1 == null ? "协同密钥不存在" : "PIN码错误", null);
            return null;
        }
        return new BigInteger(1, d1);
    }

    /**
     * The user's public key d1^-1·(d2^-1·G) - G, from either side's share and the other side's
     * public part (Base64), as 04||x||y.
     */
    public static byte[] userKey(BigInteger share, String otherPart) {
        // Works from either side because d1^-1·(d2^-1·G) = d2^-1·(d1^-1·G). A share of 0 has no
        // inverse, so modInverse would throw ArithmeticException.
        ECPoint other = SM2Impl.DOMAIN.getCurve().decodePoint(Base64.decode(otherPart, Base64.NO_WRAP));
        return other.multiply(share.modInverse(N)).subtract(G).normalize().getEncoded(false);
    }

    /**
     * The helper's half of a signature with share d: for init data Q1||e it answers r||d·k3||d·(r+k2),
     * or, when the init data carries a Paillier key N and Enc(k1), r||Enc(d·(k1·k3 + r + k2) + ρ·n).
     */
    public static byte[] coSign(BigInteger d, byte[] init) {
        // Init layout: Q1 in bytes 0–64 and e in 65–96. Optionally there follow the Paillier n in
        // L bytes and Enc(k1) in 2L bytes, with L recovered as (length − 97) / 3.
        ECPoint q1 = SM2Impl.DOMAIN.getCurve().decodePoint(Arrays.copyOfRange(init, 0, 65));
        BigInteger e = new BigInteger(1, Arrays.copyOfRange(init, 65, 97));
        BigInteger k2, k3, r;
        do {
            k2 = scalar();
            k3 = scalar();
            r = q1.multiply(k3).add(G.multiply(k2)).normalize().getAffineXCoord().toBigInteger().add(e).mod(N);
        } while (r.signum() == 0 || r.add(k2).equals(N));
        byte[] rBytes = BigIntegers.asUnsignedByteArray(32, r);
        BigInteger s2 = d.multiply(k3).mod(N);
        BigInteger s3 = d.multiply(r.add(k2)).mod(N);
        // Without Paillier data, the answer is 96 bytes: r, s2 and s3, each 32 bytes.
        if (init.length == 97) {
            return Arrays.concatenate(rBytes, BigIntegers.asUnsignedByteArray(32, s2), BigIntegers.asUnsignedByteArray(32, s3));
        }
        int length = (init.length - 97) / 3;
        BigInteger paillierN = new BigInteger(1, Arrays.copyOfRange(init, 97, 97 + length));
        BigInteger nSquare = paillierN.multiply(paillierN);
        BigInteger encK1 = new BigInteger(1, Arrays.copyOfRange(init, 97 + length, init.length));
        // s3 is hidden behind a random multiple of N, which disappears when combine reduces mod N.
        // This holds as long as the Paillier modulus exceeds k1·s2 + mask, which is about 2·N²,
        // roughly 513 bits.
        BigInteger mask = s3.add(BigIntegers.createRandomInRange(BigInteger.ZERO, N, RANDOM).multiply(N));
        // Homomorphic step: Enc(k1)^s2 · Enc(mask) = Enc(k1·s2 + mask) mod n².
        BigInteger answer = encK1.modPow(s2, nSquare).multiply(paillierEncrypt(paillierN, mask)).mod(nSquare);
        return Arrays.concatenate(rBytes, BigIntegers.asUnsignedByteArray(2 * length, answer));
    }

    /** The initiator's signature DER(r, s) from its share d, its session k1 and the helper's answer. */
    public static byte[] combine(BigInteger d, byte[] session, byte[] answer, BigInteger[] paillier) throws IOException {
        BigInteger k1 = new BigInteger(1, session);
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(answer, 0, 32));
        BigInteger s;
        if (paillier != null) {
            BigInteger nSquare = paillier[0].multiply(paillier[0]);
            // Paillier decryption with g = n + 1: t = L(c^λ mod n²) · λ^-1 mod n, where L(u) = (u
            // − 1)/n. t is k1·s2 + s3 + ρ·N from coSign, so d·t − r mod N gives the same s as the
            // plain formula, and k1 is not needed here.
            BigInteger u = new BigInteger(1, Arrays.copyOfRange(answer, 32, answer.length)).modPow(paillier[1], nSquare);
            BigInteger t = u.subtract(BigInteger.ONE).divide(paillier[0]).multiply(paillier[1].modInverse(paillier[0])).mod(paillier[0]);
            s = d.multiply(t).subtract(r).mod(N);
        } else {
            // Plain answer: s2 and s3 sit at offsets 32 and 64, after r.
            BigInteger s2 = new BigInteger(1, Arrays.copyOfRange(answer, 32, 64));
            BigInteger s3 = new BigInteger(1, Arrays.copyOfRange(answer, 64, 96));
            s = d.multiply(k1).multiply(s2).add(d.multiply(s3)).subtract(r).mod(N);
        }
        return new DERSequence(new ASN1Encodable[]{new ASN1Integer(r), new ASN1Integer(s)}).getEncoded();
    }

    /** Paillier with g = N + 1: (1 + m·N)·ρ^N mod N^2 */
    private static BigInteger paillierEncrypt(BigInteger paillierN, BigInteger m) {
        // m is not reduced mod n, and a fresh ρ in [1, n−1] on each call makes equal plaintexts
        // encrypt to different ciphertexts.
        BigInteger nSquare = paillierN.multiply(paillierN);
        BigInteger rho = BigIntegers.createRandomInRange(BigInteger.ONE, paillierN.subtract(BigInteger.ONE), RANDOM);
        return BigInteger.ONE.add(m.multiply(paillierN)).multiply(rho.modPow(paillierN, nSquare)).mod(nSquare);
    }
}
