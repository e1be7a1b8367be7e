package cn.com.brivotia.mobile.gm.tls;

import cn.com.brivotia.mobile.gm.tls.crypto.KeyStore;
import cn.com.brivotia.mobile.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * GM TLS (TLCP 1.1, GB/T 38636) over a connected socket, client or server side, with the suite
 * ECC_SM4_CBC_SM3: the server shows a sign and an enc certificate, signs the randoms and its enc
 * certificate, and the client sends the pre-master SM2-encrypted to the enc certificate; on request
 * the client shows its own sign and enc certificates and signs the handshake. A client with its own
 * certificates also offers ECDHE_SM4_CBC_SM3, which a server that asks for client certificates picks:
 * the server signs the randoms and its ephemeral SM2 point, the client answers with its own point, and
 * both make the pre-master by SM2 key exchange (ECDHCrypt) with their enc keys as the fixed keys.
 * Records are SM4-CBC with an explicit IV and HMAC-SM3; the PRF is P_SM3. It reports itself as
 * "TLSv1.1" with the suite "TLS_ECC_WITH_SM4_128_CBC_SM3" (or "TLS_ECDHE_WITH_SM4_128_CBC_SM3"),
 * the names OkHttp accepts.
 */
public final class TlcpSocket extends SSLSocket {
    public static final String PROTOCOL = "TLSv1.1";
    public static final String SUITE = "TLS_ECC_WITH_SM4_128_CBC_SM3";
    public static final String ECDHE_SUITE = "TLS_ECDHE_WITH_SM4_128_CBC_SM3";
    private static final int SUITE_ID = 0xE013;
    private static final int ECDHE_SUITE_ID = 0xE011;
    private static final int VERSION = ProtocolVersion.TLCP11.value();
    private static final int CHANGE_CIPHER_SPEC = 20, ALERT = 21, HANDSHAKE = 22, APPLICATION_DATA = 23;
    private static final Provider BC = new BouncyCastleProvider();
    /**
     * Signing and verifying both use this user ID, so both peers must derive the same value.
     */
    private static final byte[] ID = SM2Id.getSignId("TLS").getBytes();

    private final Socket base;
    private final SSLContextImpl context;
    private final SecureRandom random = new SecureRandom();
    private final TlcpSession session = new TlcpSession();
    private boolean client = true;
    private boolean needClientAuth;
    private List<String> enabledSuites = java.util.Arrays.asList(SUITE, ECDHE_SUITE);
    private boolean handshaken;
    private boolean closed;

    private DataInputStream in;
    private OutputStream out;
    /**
     * Every handshake message sent or read, with its header, in order. Finished and
     * CertificateVerify hash it, so each message must be added exactly once, at the moment it is
     * sent or read.
     */
    private final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    /**
     * Handshake bytes read but not yet returned: one record may carry several messages, and one
     * message may span records.
     */
    private byte[] handshakeBuffer = new byte[0];
    private byte[] readMacKey, writeMacKey, readKey, writeKey;
    private long readSeq, writeSeq;
    private byte[] appData = new byte[0];
    private int appPos;
    private boolean peerClosed;

    public TlcpSocket(Socket base, SSLContextImpl context, boolean client) throws IOException {
        this.base = base;
        this.context = context;
        this.client = client;
        this.in = new DataInputStream(base.getInputStream());
        this.out = base.getOutputStream();
    }

    // ---------- records ----------

    private void writeRecord(int type, byte[] data) throws IOException {
        for (int off = 0; off < data.length || (off == 0 && data.length == 0); off += 16384) {
            byte[] fragment = java.util.Arrays.copyOfRange(data, off, Math.min(data.length, off + 16384));
            // Records stay unencrypted until changeWriteCipher installs the key.
            if (writeKey != null) {
                fragment = protect(type, fragment);
            }
            byte[] record = new byte[5 + fragment.length];
            record[0] = (byte) type;
            record[1] = (byte) (VERSION >> 8);
            record[2] = (byte) VERSION;
            record[3] = (byte) (fragment.length >> 8);
            record[4] = (byte) fragment.length;
            System.arraycopy(fragment, 0, record, 5, fragment.length);
            out.write(record);
            if (data.length == 0) {
                break;
            }
        }
        out.flush();
    }

    /**
     * HMAC-SM3 over a 13-byte header (8-byte big-endian sequence number, type, 2-byte version,
     * 2-byte plaintext length) and the content. A record that is replayed, reordered or retyped
     * fails.
     */
    private byte[] mac(byte[] key, long seq, int type, byte[] content) {
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(key));
        byte[] header = new byte[13];
        for (int i = 0; i < 8; i++) {
            header[i] = (byte) (seq >>> (56 - 8 * i));
        }
        header[8] = (byte) type;
        header[9] = (byte) (VERSION >> 8);
        header[10] = (byte) VERSION;
        header[11] = (byte) (content.length >> 8);
        header[12] = (byte) content.length;
        hmac.update(header, 0, header.length);
        hmac.update(content, 0, content.length);
        byte[] result = new byte[32];
        hmac.doFinal(result, 0);
        return result;
    }

    /**
     * Layout: a random 16-byte IV, then SM4-CBC over content, the 32-byte MAC and padding. pad + 1
     * bytes of value pad fill to a multiple of 16. Example: 5 bytes of content make 37, pad is 10,
     * 48 bytes are encrypted and 64 go on the wire.
     */
    private byte[] protect(int type, byte[] content) {
        // The sequence number advances once per protected record and restarts at 0 on each cipher
        // change.
        byte[] plain = Arrays.concatenate(content, mac(writeMacKey, writeSeq++, type, content));
        int pad = 15 - plain.length % 16;
        byte[] padded = java.util.Arrays.copyOf(plain, plain.length + pad + 1);
        java.util.Arrays.fill(padded, plain.length, padded.length, (byte) pad);
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return Arrays.concatenate(iv, cbc(true, writeKey, iv, padded));
    }

    /**
     * data must be a whole number of 16-byte blocks. A fresh cipher per call starts chaining at
     * the given IV.
     */
    private static byte[] cbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        BlockCipher cipher = CBCBlockCipher.newInstance(new SM4Engine());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            cipher.processBlock(data, i, result, i);
        }
        return result;
    }

    private byte[] unprotect(int type, byte[] fragment) throws IOException {
        // The smallest valid fragment is 64 bytes: a 16-byte IV, then 32 MAC bytes plus one
        // padding byte rounded up to 48.
        if (fragment.length < 64 || fragment.length % 16 != 0) {
            throw fatal(20, "bad record");
        }
        byte[] plain = cbc(false, readKey, java.util.Arrays.copyOf(fragment, 16), java.util.Arrays.copyOfRange(fragment, 16, fragment.length));
        // The last byte gives the pad count, and it and the pad bytes before it must all equal it.
        // A pad too large for the MAC leaves contentLength negative.
        int pad = plain[plain.length - 1] & 0xff;
        int contentLength = plain.length - pad - 1 - 32;
        if (contentLength < 0) {
            throw fatal(20, "bad record padding");
        }
        for (int i = plain.length - pad - 1; i < plain.length; i++) {
            if ((plain[i] & 0xff) != pad) {
                throw fatal(20, "bad record padding");
            }
        }
        byte[] content = java.util.Arrays.copyOf(plain, contentLength);
        byte[] macValue = java.util.Arrays.copyOfRange(plain, contentLength, contentLength + 32);
        // The sequence number advances only for records that passed the padding checks.
        if (!Arrays.constantTimeAreEqual(macValue, mac(readMacKey, readSeq++, type, content))) {
            throw fatal(20, "bad record MAC");
        }
        return content;
    }

    /** The next record's type and content; alerts are handled here. */
    private int readRecord(ByteArrayOutputStream content) throws IOException {
        // EOF before a record starts counts as the peer closing. EOF inside a record reaches the
        // caller as EOFException.
        int type;
        try {
            type = in.readUnsignedByte();
        } catch (EOFException e) {
            peerClosed = true;
            return -1;
        }
        int version = in.readUnsignedShort();
        int length = in.readUnsignedShort();
        // 16384 plus 2048 bytes of growth is the largest fragment allowed. Larger fragments or
        // another version end the connection.
        if (version != VERSION || length > 16384 + 2048) {
            throw fatal(70, "not a TLCP 1.1 record");
        }
        byte[] fragment = new byte[length];
        in.readFully(fragment);
        if (readKey != null) {
            fragment = unprotect(type, fragment);
        }
        // Alerts are read after decryption. Description 0 ends input quietly; any other alert is
        // thrown, whatever its level.
        if (type == ALERT) {
            if (fragment.length == 2 && fragment[1] == 0) {
                peerClosed = true;
                return -1;
            }
            throw new SSLException("alert from peer: " + (fragment.length > 1 ? fragment[1] : -1));
        }
        content.write(fragment);
        return type;
    }

    /**
     * Sends a fatal alert (level 2), encrypted once the write key is set, and returns the
     * exception for the caller to throw. A failed alert write is dropped, so the handshake error
     * is the one reported.
     */
    private SSLHandshakeException fatal(int alert, String message) {
        try {
            writeRecord(ALERT, new byte[]{2, (byte) alert});
        } catch (IOException ignored) {
        }
        return new SSLHandshakeException(message);
    }

    // ---------- handshake messages ----------

    private void sendHandshake(int type, byte[] body) throws IOException {
        HandshakeOutStream message = new HandshakeOutStream();
        message.putInt8(type);
        message.putBytes24(body);
        byte[] bytes = message.toByteArray();
        transcript.write(bytes);
        writeRecord(HANDSHAKE, bytes);
    }

    private void sendHandshake(HandshakeMessage message) throws IOException {
        HandshakeOutStream body = new HandshakeOutStream();
        message.send(body);
        sendHandshake(message.messageType(), body.toByteArray());
    }

    /** The next handshake message: [type, body]. */
    private Object[] readHandshake() throws IOException {
        // Reads records until the buffer holds the 4-byte header (type, 3-byte length) and the
        // whole body. A record of any other type here is fatal.
        while (handshakeBuffer.length < 4 || handshakeBuffer.length < 4 + ((handshakeBuffer[1] & 0xff) << 16 | (handshakeBuffer[2] & 0xff) << 8 | (handshakeBuffer[3] & 0xff))) {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            int type = readRecord(record);
            if (type != HANDSHAKE) {
                throw fatal(10, "unexpected record " + type + " during handshake");
            }
            handshakeBuffer = Arrays.concatenate(handshakeBuffer, record.toByteArray());
        }
        int length = (handshakeBuffer[1] & 0xff) << 16 | (handshakeBuffer[2] & 0xff) << 8 | (handshakeBuffer[3] & 0xff);
        byte[] message = java.util.Arrays.copyOf(handshakeBuffer, 4 + length);
        handshakeBuffer = java.util.Arrays.copyOfRange(handshakeBuffer, 4 + length, handshakeBuffer.length);
        // Stored with its header, as on the sending side, so both transcripts match.
        transcript.write(message);
        return new Object[]{message[0] & 0xff, java.util.Arrays.copyOfRange(message, 4, message.length)};
    }

    private byte[] expect(int type) throws IOException {
        Object[] message = readHandshake();
        if ((Integer) message[0] != type) {
            throw fatal(10, "expected handshake message " + type + ", got " + message[0]);
        }
        return (byte[]) message[1];
    }

    /**
     * Random begins at offset 2, after the version, which is why callers copy bytes 2..34; its
     * first 4 bytes are big-endian Unix seconds. A server names one suite and compression 0, a
     * client lists its suites and only null compression, and no extensions are sent.
     */
    private byte[] hello(byte[] sessionId, boolean server, int... suites) {
        HandshakeOutStream hello = new HandshakeOutStream();
        hello.putInt16(VERSION);
        byte[] r = new byte[32];
        random.nextBytes(r);
        long time = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 4; i++) {
            r[i] = (byte) (time >>> (24 - 8 * i));
        }
        hello.write(r, 0, 32);
        hello.putBytes8(sessionId);
        if (server) {
            hello.putInt16(suites[0]);
            hello.putInt8(0);
        } else {
            HandshakeOutStream offered = new HandshakeOutStream();
            for (int suite : suites) {
                offered.putInt16(suite);
            }
            hello.putBytes16(offered.toByteArray());
            hello.putBytes8(new byte[]{0});
        }
        return hello.toByteArray();
    }

    /** A hello's extensions are read past; with tracing on, each is named. */
    private static void skipExtensions(HandshakeInStream hello) throws IOException {
        // The extensions block may be absent: a hello can end right after compression.
        if (!hello.available()) {
            return;
        }
        HandshakeInStream extensions = new HandshakeInStream(hello.getBytes16());
        while (extensions.available()) {
            ExtensionType type = ExtensionType.fromId(extensions.getInt16());
            byte[] data = extensions.getBytes16();
            if (HandshakeMessage.debug != null) {
                System.out.println("*** hello extension " + type + " (" + data.length + " bytes) ignored");
            }
        }
    }

    /** ECDHE parameters, laid out as ECDHClientKeyExchange's body: named curve, curve id 0, the ephemeral point. */
    private static byte[] ecdheParams(byte[] point) throws IOException {
        HandshakeOutStream params = new HandshakeOutStream();
        new ECDHClientKeyExchange(point).send(params);
        return params.toByteArray();
    }

    /** ECDHCrypt with a fresh ephemeral key and this side's enc key as the fixed key. */
    private ECDHCrypt ecdh() {
        ECDHCrypt ecdh = new ECDHCrypt();
        ecdh.setEncPriKey(context.getEncStore().getPrivateKey());
        ecdh.setEncPubKey(rawKey(context.getEncStore().getCertificate()));
        return ecdh;
    }

    /**
     * A 3-byte total length around 3-byte-prefixed DER entries, sign first, then enc. No arguments
     * gives an empty list.
     */
    private static byte[] certificates(X509Certificate... certs) throws IOException {
        HandshakeOutStream list = new HandshakeOutStream();
        try {
            for (X509Certificate cert : certs) {
                list.putBytes24(cert.getEncoded());
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        HandshakeOutStream body = new HandshakeOutStream();
        body.putBytes24(list.toByteArray());
        return body.toByteArray();
    }

    /** A certificate as it stands in a Certificate message: 3-byte length, DER. */
    private static byte[] certEntry(X509Certificate cert) throws IOException {
        HandshakeOutStream entry = new HandshakeOutStream();
        try {
            entry.putBytes24(cert.getEncoded());
        } catch (Exception e) {
            throw new IOException(e);
        }
        return entry.toByteArray();
    }

    /**
     * Parse failures raise alert 42. An empty list gives an empty result, which checkTrusted
     * rejects.
     */
    private List<X509Certificate> readCertificates(byte[] body) throws IOException {
        HandshakeInStream list = new HandshakeInStream(new HandshakeInStream(body).getBytes24());
        List<X509Certificate> certs = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", BC);
            while (list.available()) {
                certs.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(list.getBytes24())));
            }
        } catch (Exception e) {
            throw fatal(42, "bad certificate: " + e);
        }
        return certs;
    }

    /** Each certificate must be valid and issued (signed) by one of the trust anchors. */
    private void checkTrusted(List<X509Certificate> certs) throws IOException {
        // Only the first two entries, sign and enc, are checked. Each must be within its validity
        // period and verify directly against some anchor's key. Fewer than two, or no trust store,
        // is fatal.
        KeyStore trust = context.getTrustStore();
        if (certs.size() < 2 || trust == null) {
            throw fatal(42, "sign and enc certificates are required");
        }
        for (X509Certificate cert : certs.subList(0, 2)) {
            boolean trusted = false;
            for (X509Certificate anchor : trust.getTrustAnchors()) {
                try {
                    cert.checkValidity();
                    cert.verify(anchor.getPublicKey(), BC);
                    trusted = true;
                } catch (Exception notThisOne) {
                    // try the next anchor
                }
            }
            if (!trusted) {
                throw fatal(48, "certificate not trusted: " + cert.getSubjectX500Principal());
            }
        }
    }

    /**
     * The bytes of the subjectPublicKey bit string, without the algorithm identifier, as passed to
     * SM2Impl and ECDHCrypt here.
     */
    private static byte[] rawKey(X509Certificate cert) {
        return SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
    }

    private byte[] sign(byte[] d, byte[] data) throws IOException {
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(true, new ParametersWithID(new ParametersWithRandom(SM2Impl.privateKey(d), random), ID));
            signer.update(data, 0, data.length);
            return signer.generateSignature();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static boolean verify(X509Certificate cert, byte[] data, byte[] signature) {
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(false, new ParametersWithID(SM2Impl.publicKey(rawKey(cert)), ID));
            signer.update(data, 0, data.length);
            return signer.verifySignature(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /** P_SM3(secret, label || seed) */
    static byte[] prf(byte[] secret, String label, byte[] seed, int length) {
        byte[] labelSeed = Arrays.concatenate(label.getBytes(), seed);
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(secret));
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] a = labelSeed;
        while (result.size() < length) {
            a = hmac(hmac, a);
            result.write(hmac(hmac, Arrays.concatenate(a, labelSeed)), 0, 32);
        }
        return java.util.Arrays.copyOf(result.toByteArray(), length);
    }

    private static byte[] hmac(HMac hmac, byte[] data) {
        hmac.update(data, 0, data.length);
        byte[] out = new byte[32];
        hmac.doFinal(out, 0);
        return out;
    }

    /**
     * Hashes the transcript as it stands, so call it after this side's messages are sent and
     * before the peer's Finished is read.
     */
    private byte[] finished(byte[] master, boolean fromClient) {
        return prf(master, fromClient ? "client finished" : "server finished", sm3(transcript.toByteArray()), 12);
    }

    /**
     * The 128-byte block is cut as client MAC 0..32, server MAC 32..64, client key 64..80 and
     * server key 80..96; bytes 96..128 are not used. MAC keys are set now but only take effect
     * once ChangeCipherSpec moves the pending cipher keys in.
     */
    private byte[] keys(byte[] preMaster, byte[] clientRandom, byte[] serverRandom) {
        byte[] master = prf(preMaster, "master secret", Arrays.concatenate(clientRandom, serverRandom), 48);
        byte[] block = prf(master, "key expansion", Arrays.concatenate(serverRandom, clientRandom), 128);
        byte[] clientMac = java.util.Arrays.copyOfRange(block, 0, 32), serverMac = java.util.Arrays.copyOfRange(block, 32, 64);
        byte[] clientKey = java.util.Arrays.copyOfRange(block, 64, 80), serverKey = java.util.Arrays.copyOfRange(block, 80, 96);
        readMacKey = client ? serverMac : clientMac;
        writeMacKey = client ? clientMac : serverMac;
        pendingReadKey = client ? serverKey : clientKey;
        pendingWriteKey = client ? clientKey : serverKey;
        return master;
    }

    /**
     * Held until the matching ChangeCipherSpec, so earlier records keep the old state.
     */
    private byte[] pendingReadKey, pendingWriteKey;

    private void changeWriteCipher() throws IOException {
        writeRecord(CHANGE_CIPHER_SPEC, new byte[]{1});
        writeKey = pendingWriteKey;
        writeSeq = 0;
    }

    private void changeReadCipher() throws IOException {
        // Leftover handshake bytes arrived under the old keys alongside ChangeCipherSpec; they are
        // refused.
        if (!handshakeBufferEmpty()) {
            throw fatal(10, "handshake data before ChangeCipherSpec");
        }
        ByteArrayOutputStream ccs = new ByteArrayOutputStream();
        if (readRecord(ccs) != CHANGE_CIPHER_SPEC) {
            throw fatal(10, "expected ChangeCipherSpec");
        }
        readKey = pendingReadKey;
        readSeq = 0;
    }

    private boolean handshakeBufferEmpty() {
        return handshakeBuffer.length == 0;
    }

    private void clientHandshake() throws IOException {
        // ECDHE uses this side's enc key in the SM2 exchange, so it is offered only with own
        // certificates, and it is listed first.
        boolean offerEcdhe = enabledSuites.contains(ECDHE_SUITE) && context.hasOwnCertificates();
        int[] offered = !offerEcdhe ? new int[]{SUITE_ID} : enabledSuites.contains(SUITE) ? new int[]{ECDHE_SUITE_ID, SUITE_ID} : new int[]{ECDHE_SUITE_ID};
        byte[] clientHello = hello(new byte[0], false, offered);
        byte[] clientRandom = java.util.Arrays.copyOfRange(clientHello, 2, 34);
        sendHandshake(1, clientHello);

        HandshakeInStream serverHello = new HandshakeInStream(expect(2));
        if (serverHello.getInt16() != VERSION) {
            throw fatal(70, "server is not TLCP 1.1");
        }
        byte[] serverRandom = serverHello.getBytes(32);
        session.id = serverHello.getBytes8();
        int suite = serverHello.getInt16();
        boolean ecdhe = suite == ECDHE_SUITE_ID && offerEcdhe;
        if (!ecdhe && (suite != SUITE_ID || !enabledSuites.contains(SUITE))) {
            throw fatal(40, "server chose another suite");
        }
        serverHello.getInt8();
        skipExtensions(serverHello);
        List<X509Certificate> serverCerts = readCertificates(expect(11));
        checkTrusted(serverCerts);
        X509Certificate encCert = serverCerts.get(1);
        HandshakeInStream serverKeyExchange = new HandshakeInStream(expect(12));
        byte[] serverPoint = null;
        // What follows the two randoms in the signed data: the enc certificate entry for ECC, or
        // the ECDHE parameters for ECDHE.
        byte[] signed = certEntry(encCert);
        if (ecdhe) {
            ECDHClientKeyExchange params = new ECDHClientKeyExchange(serverKeyExchange);
            serverPoint = params.getEncodedPoint();
            signed = ecdheParams(serverPoint);
        }
        // In ECC mode this message holds only the signature with its 2-byte length.
        byte[] signature = serverKeyExchange.getBytes16();
        // Checked with the sign certificate (index 0). The enc certificate (index 1) supplies the
        // key for the pre-master.
        if (!verify(serverCerts.get(0), Arrays.concatenate(clientRandom, serverRandom, signed), signature)) {
            throw fatal(51, "bad ServerKeyExchange signature");
        }
        Object[] next = readHandshake();
        boolean certificateRequested = (Integer) next[0] == 13;
        if (certificateRequested) {
            next = readHandshake();
        }
        // CertificateRequest is optional, but ECDHE without it is refused, because the server
        // needs the client's enc key.
        if ((Integer) next[0] != 14 || (ecdhe && !certificateRequested)) {
            throw fatal(10, "expected ServerHelloDone");
        }
        boolean authenticate = certificateRequested && context.hasOwnCertificates();
        // Once asked, a Certificate message is always sent, empty when we have no certificates; a
        // server that needs client auth rejects it.
        if (certificateRequested) {
            sendHandshake(11, authenticate ? certificates(context.getSignStore().getCertificate(), context.getEncStore().getCertificate()) : certificates());
        }
        // ECC: 48 random bytes, the first two set to the version, SM2-encrypted to the server's
        // enc key. ECDHE: derived from both enc keys and both ephemeral points.
        byte[] preMaster = new byte[48];
        if (ecdhe) {
            ECDHCrypt ecdh = ecdh();
            sendHandshake(new ECDHClientKeyExchange(ecdh.getPubkey()));
            preMaster = ecdh.deriveClientSessionKey(ProtocolVersion.TLCP11, clientRandom, Arrays.concatenate(rawKey(encCert), serverPoint));
        } else {
            random.nextBytes(preMaster);
            preMaster[0] = (byte) (VERSION >> 8);
            preMaster[1] = (byte) VERSION;
            HandshakeOutStream keyExchange = new HandshakeOutStream();
            keyExchange.putBytes16(SM2Impl.encrypt(preMaster, rawKey(encCert)));
            sendHandshake(16, keyExchange.toByteArray());
        }
        if (authenticate) {
            HandshakeOutStream verifyMessage = new HandshakeOutStream();
            // Signs the hash of everything up to ClientKeyExchange. It is taken before
            // sendHandshake adds this message.
            verifyMessage.putBytes16(sign(context.getSignStore().getPrivateKey(), sm3(transcript.toByteArray())));
            sendHandshake(15, verifyMessage.toByteArray());
        }
        // Order matters. Keys come first, then ChangeCipherSpec so that Finished goes out
        // encrypted, then the server's ChangeCipherSpec. The expected server Finished is computed
        // after our own Finished is in the transcript.
        byte[] master = keys(preMaster, clientRandom, serverRandom);
        changeWriteCipher();
        sendHandshake(20, finished(master, true));
        changeReadCipher();
        byte[] expected = finished(master, false);
        if (!Arrays.constantTimeAreEqual(expected, expect(20))) {
            throw fatal(51, "bad server Finished");
        }
        session.peerCertificates = serverCerts.toArray(new X509Certificate[0]);
        session.cipherSuite = ecdhe ? ECDHE_SUITE : SUITE;
        if (authenticate) {
            session.localCertificates = new X509Certificate[]{context.getSignStore().getCertificate(), context.getEncStore().getCertificate()};
        }
    }

    private void serverHandshake() throws IOException {
        HandshakeInStream clientHello = new HandshakeInStream(expect(1));
        if (clientHello.getInt16() != VERSION) {
            throw fatal(70, "client is not TLCP 1.1");
        }
        byte[] clientRandom = clientHello.getBytes(32);
        clientHello.getBytes8();
        HandshakeInStream suites = new HandshakeInStream(clientHello.getBytes16());
        boolean offered = false;
        boolean ecdhe = false;
        while (suites.available()) {
            int suite = suites.getInt16();
            // ECDHE is picked only when client auth is required, since the pre-master needs the
            // client's enc certificate. When both suites are offered, ECDHE wins.
            offered |= suite == SUITE_ID && enabledSuites.contains(SUITE);
            ecdhe |= suite == ECDHE_SUITE_ID && enabledSuites.contains(ECDHE_SUITE) && needClientAuth;
        }
        if (!offered && !ecdhe) {
            throw fatal(40, "client offers no enabled suite");
        }
        clientHello.getBytes8();
        skipExtensions(clientHello);
        session.id = new byte[32];
        random.nextBytes(session.id);
        byte[] serverHello = hello(session.id, true, ecdhe ? ECDHE_SUITE_ID : SUITE_ID);
        byte[] serverRandom = java.util.Arrays.copyOfRange(serverHello, 2, 34);
        sendHandshake(2, serverHello);
        X509Certificate signCert = context.getSignStore().getCertificate();
        X509Certificate encCert = context.getEncStore().getCertificate();
        sendHandshake(11, certificates(signCert, encCert));
        ECDHCrypt ecdh = ecdhe ? ecdh() : null;
        byte[] params = ecdhe ? ecdheParams(ecdh.getPubkey()) : new byte[0];
        HandshakeOutStream keyExchange = new HandshakeOutStream();
        keyExchange.write(params, 0, params.length);
        // Covers the client random, the server random and either the ECDHE parameters or the enc
        // certificate entry, the same bytes clientHandshake verifies.
        keyExchange.putBytes16(sign(context.getSignStore().getPrivateKey(), Arrays.concatenate(clientRandom, serverRandom, ecdhe ? params : certEntry(encCert))));
        sendHandshake(12, keyExchange.toByteArray());
        if (needClientAuth) {
            HandshakeOutStream request = new HandshakeOutStream();
            request.putBytes8(new byte[]{64});
            request.putInt16(0);
            sendHandshake(13, request.toByteArray());
        }
        sendHandshake(14, new byte[0]);

        List<X509Certificate> clientCerts = new ArrayList<>();
        if (needClientAuth) {
            clientCerts = readCertificates(expect(11));
            checkTrusted(clientCerts);
        }
        // ECDHE pairs the client's enc certificate (index 1) with the point from
        // ClientKeyExchange; ECC decrypts with our enc key. Either way the result must be 48
        // bytes.
        byte[] preMaster = ecdhe ? ecdh.deriveServerSessionKey(ProtocolVersion.TLCP11, serverRandom, Arrays.concatenate(rawKey(clientCerts.get(1)),
                new ECDHClientKeyExchange(new HandshakeInStream(expect(16))).getEncodedPoint()))
                : SM2Impl.decrypt(new HandshakeInStream(expect(16)).getBytes16(), context.getEncStore().getPrivateKey());
        if (preMaster == null || preMaster.length != 48) {
            throw fatal(51, "bad ClientKeyExchange");
        }
        if (needClientAuth) {
            // The hash is taken before CertificateVerify is read, because reading it adds it to
            // the transcript.
            byte[] hash = sm3(transcript.toByteArray());
            if (!verify(clientCerts.get(0), hash, new HandshakeInStream(expect(15)).getBytes16())) {
                throw fatal(51, "bad CertificateVerify");
            }
            session.peerCertificates = clientCerts.toArray(new X509Certificate[0]);
        }
        byte[] master = keys(preMaster, clientRandom, serverRandom);
        // The reverse of the client's order: read ChangeCipherSpec and the client Finished, then
        // send our own, whose hash covers the client's Finished.
        changeReadCipher();
        byte[] expected = finished(master, true);
        if (!Arrays.constantTimeAreEqual(expected, expect(20))) {
            throw fatal(51, "bad client Finished");
        }
        changeWriteCipher();
        sendHandshake(20, finished(master, false));
        session.localCertificates = new X509Certificate[]{signCert, encCert};
        session.cipherSuite = ecdhe ? ECDHE_SUITE : SUITE;
    }

    @Override
    public synchronized void startHandshake() throws IOException {
        // handshaken is set only after a full handshake. startHandshake is synchronized so
        // concurrent readers and writers run one handshake.
        if (handshaken) {
            return;
        }
        if (client) {
            clientHandshake();
        } else {
            serverHandshake();
        }
        // The peer host is the literal address, not the name used to connect.
        session.peerHost = base.getInetAddress() == null ? null : base.getInetAddress().getHostAddress();
        session.peerPort = base.getPort();
        handshaken = true;
    }

    // ---------- application data ----------

    private final InputStream appIn = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            startHandshake();
            // Non-application records after the handshake are dropped, and empty application
            // records are read past.
            while (appPos >= appData.length) {
                if (peerClosed) {
                    return -1;
                }
                ByteArrayOutputStream record = new ByteArrayOutputStream();
                int type = readRecord(record);
                if (type == -1) {
                    return -1;
                }
                if (type == APPLICATION_DATA) {
                    appData = record.toByteArray();
                    appPos = 0;
                }
            }
            // Returns at most the rest of one record per call.
            int n = Math.min(len, appData.length - appPos);
            System.arraycopy(appData, appPos, b, off, n);
            appPos += n;
            return n;
        }

        @Override
        public int available() {
            return appData.length - appPos;
        }

        @Override
        public void close() throws IOException {
            TlcpSocket.this.close();
        }
    };

    private final OutputStream appOut = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            startHandshake();
            // Each call goes out as its own record or records and is flushed.
            writeRecord(APPLICATION_DATA, java.util.Arrays.copyOfRange(b, off, off + len));
        }

        @Override
        public void close() throws IOException {
            TlcpSocket.this.close();
        }
    };

    @Override
    public InputStream getInputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        return appIn;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        return appOut;
    }

    @Override
    public synchronized void close() throws IOException {
        // Closing twice does nothing. close_notify is sent only after a handshake, and a failure
        // to send it does not keep the base socket open.
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (handshaken) {
                writeRecord(ALERT, new byte[]{1, 0});
            }
        } catch (IOException ignored) {
        } finally {
            base.close();
        }
    }

    @Override
    public boolean isClosed() {
        return closed || base.isClosed();
    }

    @Override
    public boolean isConnected() {
        return base.isConnected();
    }

    @Override
    public boolean isInputShutdown() {
        return base.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return base.isOutputShutdown();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        base.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return base.getSoTimeout();
    }

    @Override
    public InetAddress getInetAddress() {
        return base.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return base.getLocalAddress();
    }

    @Override
    public int getPort() {
        return base.getPort();
    }

    @Override
    public int getLocalPort() {
        return base.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return base.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return base.getLocalSocketAddress();
    }

    // ---------- SSLSocket ----------

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[]{SUITE, ECDHE_SUITE};
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return enabledSuites.toArray(new String[0]);
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        // Only SUITE and ECDHE_SUITE are looked up in this list, so other names change nothing.
        enabledSuites = java.util.Arrays.asList(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return new String[]{PROTOCOL};
    }

    @Override
    public String[] getEnabledProtocols() {
        return new String[]{PROTOCOL};
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
    }

    @Override
    public SSLSession getSession() {
        // A failed handshake gives a new, empty session instead of an exception; its
        // getPeerCertificates throws.
        try {
            startHandshake();
        } catch (IOException e) {
            return new TlcpSession();
        }
        return session;
    }

    @Override
    public String getApplicationProtocol() {
        return null;
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    }

    @Override
    public void setUseClientMode(boolean mode) {
        client = mode;
    }

    @Override
    public boolean getUseClientMode() {
        return client;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        needClientAuth = need;
    }

    @Override
    public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        needClientAuth = want;
    }

    @Override
    public boolean getWantClientAuth() {
        return needClientAuth;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
    }

    @Override
    public boolean getEnableSessionCreation() {
        return true;
    }
}
