/*
 * Exercises the IMS SDK's certificate, PIN, signing and envelope calls on a device context against
 * a local IMS server. setUp starts the server, initializes the SDK and creates a CertManager; each
 * test signs a user up and applies for a certificate with the fixed PIN before using it.
 * Asynchronous calls go through ImsTestSupport.await, given a lambda that starts the call with a
 * listener, and are judged by result ID, 000000 being success, while signing calls return the
 * signature in the result description. The server object is inspected directly to check its side,
 * such as the lock flag or the token seed.
 */
package cn.com.brivotia.mobile.android;

import static cn.com.brivotia.mobile.android.ImsTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.managers.CertAndTokenManager;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.otp.InfosecOTP;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.sign.InfosecSign;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import imsserver.ImsServer;

@RunWith(RobolectricTestRunner.class)
public class ImsCertSignTest {
    private static final String PIN = "123456";
    private ImsTestSupport ims;
    private ImsServer server;
    private CertManager certs;

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSupport();
        server = ims.startServer();
        ims.initialize();
        certs = new CertManager(ims.context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Registers the user on the server and applies for a certificate, failing the test unless it
     * succeeds.
     */
    private void userWithCert(String name) throws Exception {
        ims.signUp(server, name);
        assertEquals("000000", await(l -> certs.applyCert(name, PIN, l)).getResultID());
    }

    @Test
    public void certificateIsAppliedForWithADeviceKeyAndThePinLocksAfterItsTries() throws Exception {
        ims.signUp(server, "bob");
        // Before any certificate is applied, the state query gives IE1022.
        assertEquals("IE1022", await(l -> certs.getCertState("bob", l)).getResultID());
        assertEquals("000000", await(l -> certs.applyCert("bob", PIN, l)).getResultID());
        X509Certificate cert = new InfosecCert().getCert("bob");
        // The certificate is signed by this run's CA, checked with the BC provider, and its
        // subject CN starts with the user name and @.
        cert.verify(server.certs.caCert.getPublicKey(), imsserver.CertEndpoints.BC);
        assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=bob@"));
        assertEquals("000000", await(l -> certs.getCertState("bob", l)).getResultID());

        assertEquals("000000", await(l -> certs.verifyPIN("bob", PIN, l)).getResultID());
        Result wrong = await(l -> certs.verifyPIN("bob", "000000", l));
        // The first wrong PIN gives IE1010 with description 5; four more make five wrong tries,
        // and the sixth gives IE1045 with the user locked on the server.
        assertEquals("IE1010", wrong.getResultID());
        assertEquals("5", wrong.getResultDesc());
        for (int i = 0; i < 4; i++) {
            await(l -> certs.verifyPIN("bob", "000000", l));
        }
        assertEquals("IE1045", await(l -> certs.verifyPIN("bob", "000000", l)).getResultID());
        assertTrue(server.users.get("bob").locked);

        assertTrue(new IMSCertAction(ims.context).deleteCert("bob"));
        assertFalse(new IMSCertAction(ims.context).isCertExist("bob"));
    }

    @Test
    public void certificateWithATokenSeedIsRequestedAndUpdated() throws Exception {
        ims.signUp(server, "carol");
        CertAndTokenManager manager = new CertAndTokenManager(ims.context);
        assertEquals("000000", await(l -> manager.request("carol", PIN, l)).getResultID());
        // The request also leaves an OTP seed for the user on the device.
        assertTrue(new InfosecOTP().checkSeedNative("carol"));
        X509Certificate first = new InfosecCert().getCert("carol");
        byte[] firstSeed = server.users.get("carol").seed;

        // Update issues a different certificate and a new seed on the server.
        assertEquals("000000", await(l -> manager.update("carol", PIN, l)).getResultID());
        assertFalse(first.equals(new InfosecCert().getCert("carol")));
        assertFalse(java.util.Arrays.equals(firstSeed, server.users.get("carol").seed));

        // Sets server config A04 to 0 and initializes again; the same request then gives IE1055.
        server.config.put("A04", "0");
        ims.initialize();
        assertEquals("IE1055", await(l -> manager.request("carol", PIN, l)).getResultID());
    }

    @Test
    public void pairedCertificateDecryptsWithItsOwnEncryptionKey() throws Exception {
        // With A18 set to 1 before initialize, the user gets a separate encryption certificate,
        // and data encrypted to it decrypts with the PIN.
        server.config.put("A18", "1");
        ims.initialize();
        userWithCert("ivy");
        IMSCertAction action = new IMSCertAction(ims.context);
        byte[] data = "ivy".getBytes(StandardCharsets.UTF_8);
        assertNotEquals(action.getCertificate("ivy"), action.getEncryptCertificate("ivy"));
        assertArrayEquals(data, action.certDecryptCipher(PIN, "ivy", action.certEncryptData("ivy", data)));
    }

    @Test
    public void signaturesVerifyLocallyAndOnlineUntilAByteChanges() throws Exception {
        userWithCert("dave");
        SignManager signer = new SignManager(ims.context);
        byte[] data = "转账 100 元".getBytes(StandardCharsets.UTF_8);
        String text = new String(data, StandardCharsets.UTF_8);
        String certB64 = new IMSCertAction(ims.context).getCertificate("dave");

        // Mode 0 gives a raw signature, verified against data passed separately; the changed
        // amount fails locally and gives 300101 online.
        String raw = await(l -> signer.sign("dave", PIN, data, 0, l)).getResultDesc();
        assertTrue(signer.rawVerifyLocal(raw, data, "dave"));
        assertFalse(signer.rawVerifyLocal(raw, "转账 900 元".getBytes(StandardCharsets.UTF_8), "dave"));
        assertEquals("000000", await(l -> signer.rawVerifyOnLine(raw, text, certB64, l)).getResultID());
        assertEquals("300101", await(l -> signer.rawVerifyOnLine(raw, "转账 900 元", certB64, l)).getResultID());

        // Mode 1 carries the data inside the signature, so it verifies on its own.
        String attached = await(l -> signer.sign("dave", PIN, data, 1, l)).getResultDesc();
        assertTrue(signer.attachVerifyLocal(attached));
        assertEquals("000000", await(l -> signer.attachVerifyOnLine(attached, l)).getResultID());
        // Decodes the attached signature, finds the signed bytes in it and flips the lowest bit of
        // their first byte; both checks then reject it.
        byte[] tampered = Base64.decode(attached, Base64.NO_WRAP);
        tampered[indexOf(tampered, data)] ^= 1;
        String tamperedB64 = Base64.encodeToString(tampered, Base64.NO_WRAP);
        assertFalse(signer.attachVerifyLocal(tamperedB64));
        assertEquals("300101", await(l -> signer.attachVerifyOnLine(tamperedB64, l)).getResultID());

        // Mode 2 is detached, so verification needs the text as well.
        String detached = await(l -> signer.sign("dave", PIN, data, 2, l)).getResultDesc();
        assertTrue(signer.detachVerifyLocal(text, detached.getBytes()));
        assertFalse(signer.detachVerifyLocal("转账 900 元", detached.getBytes()));
        assertEquals("000000", await(l -> signer.detachVerifyOnLine(text, detached, l)).getResultID());

        // SM3 digest of the data bound to ID 1234567812345678 and the certificate's public key;
        // signing this hash gives a raw signature that verifies against the data itself.
        byte[] hash = cn.com.brivotia.mobile.netcert.framework.crypto.CipherUtil.SM3WithId(data, "1234567812345678".getBytes(),
                new InfosecCert().getCert("dave").getPublicKey());
        String hashSigned = await(l -> signer.signHash("dave", PIN, hash, 0, "SM3", l)).getResultDesc();
        assertTrue(signer.rawVerifyLocal(hashSigned, data, "dave"));
        assertEquals("IE1010", await(l -> signer.sign("dave", "654321", data, 0, l)).getResultID());
    }

    /**
     * Returns the first offset where part occurs in data; callers pass bytes known to be inside.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; ; i++) {
            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
    }

    @Test
    public void envelopesOpenWithTheRecipientsKeyAndCarryTheSendersSignature() throws Exception {
        userWithCert("erin");
        byte[] data = "{\"amount\":\"100\"}".getBytes(StandardCharsets.UTF_8);
        // Fetches the server's envelope certificate by subject; its description is passed on to
        // the envelope calls.
        Result envelopeCert = await(l -> certs.getCertForEnvelop("CN=infosec_256", l));
        assertEquals("000000", envelopeCert.getResultID());

        // Signed envelope with cipher sms4-cbc, which the server opens back to the data.
        String signedEnvelope = await(l -> certs.makeSignedEnvelop("erin", PIN, envelopeCert.getResultDesc(), data, "sms4-cbc", l)).getResultDesc();
        assertArrayEquals(data, server.certs.openSignedEnvelope(signedEnvelope));

        String attachedEnvelope = await(l -> certs.makeEnvelopWithPubCertAndAttachSign("erin", PIN, envelopeCert.getResultDesc(), "sms4-cbc", data, l)).getResultDesc();
        // Envelope holding an attached signature: opened with the server's envelope key, its
        // content is the signature text, which verifies to the data.
        byte[] attached = InfosecSign.openEnvelope(attachedEnvelope, imsserver.CertEndpoints.raw(server.certs.envelopeKeys));
        assertArrayEquals(data, server.certs.verifySigned(new String(attached, StandardCharsets.US_ASCII), null));

        IMSCertAction action = new IMSCertAction(ims.context);
        // Device-side envelope to the user's own certificate, opened with the user's key.
        String toErin = action.makeEnvelope("erin", "SM2", data, false);
        assertNotNull(toErin);
        assertArrayEquals(data, action.openEnvelope("erin", "SM2", toErin, false));
        // A wrong PIN fails the signed envelope with IE1010.
        assertEquals("IE1010", await(l -> certs.makeSignedEnvelop("erin", "999999", envelopeCert.getResultDesc(), data, "sms4-cbc", l)).getResultID());
    }
}
