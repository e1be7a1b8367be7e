/*
 * Runs certificate and signing flows with server config A11 set to 1 and checks that signatures
 * depend on the server's side. setUp starts the IMS server, sets A11 and creates the managers;
 * tests may set more config keys before collaborativeUser, which initializes the SDK, signs the
 * user up, applies for a certificate and checks it against the run's CA. Results are judged by
 * result ID and by verifying signatures locally, and the server's user record is changed directly
 * to see what the device then gets.
 */
package cn.com.brivotia.mobile.android;

import static cn.com.brivotia.mobile.android.ImsTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.managers.CertAndTokenManager;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.managers.OSLoginManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.sign.InfosecSign;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import imsserver.ImsServer;

/** Two-party signing (A11=1): the device and the server each hold a share of the user's key. */
@RunWith(RobolectricTestRunner.class)
public class ImsCollaborativeTest {
    private static final String PIN = "123456";
    /**
     * Signed data; the same text with 900 is the mismatch.
     */
    private static final byte[] DATA = "转账 100 元".getBytes(StandardCharsets.UTF_8);
    private ImsTestSupport ims;
    private ImsServer server;
    private CertManager certs;
    private SignManager signer;

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSupport();
        server = ims.startServer();
        server.config.put("A11", "1");
        certs = new CertManager(ims.context);
        signer = new SignManager(ims.context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * initialize runs here, after each test's config changes, so they are in place when it runs.
     */
    private void collaborativeUser(String name) throws Exception {
        ims.initialize();
        ims.signUp(server, name);
        assertEquals("000000", await(l -> certs.applyCert(name, PIN, l)).getResultID());
        X509Certificate cert = new InfosecCert().getCert(name);
        cert.verify(server.certs.caCert.getPublicKey(), imsserver.CertEndpoints.BC);
        assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=" + name + "@"));
    }

    @Test
    public void certificateAndSignaturesNeedTheServersShare() throws Exception {
        collaborativeUser("fay");
        // Modes 0, 1 and 2 (raw, attached, detached) and hash signing all verify.
        String raw = await(l -> signer.sign("fay", PIN, DATA, 0, l)).getResultDesc();
        assertTrue(signer.rawVerifyLocal(raw, DATA, "fay"));
        assertFalse(signer.rawVerifyLocal(raw, "转账 900 元".getBytes(StandardCharsets.UTF_8), "fay"));
        String attached = await(l -> signer.sign("fay", PIN, DATA, 1, l)).getResultDesc();
        assertEquals("000000", await(l -> signer.attachVerifyOnLine(attached, l)).getResultID());
        String detached = await(l -> signer.sign("fay", PIN, DATA, 2, l)).getResultDesc();
        assertTrue(signer.detachVerifyLocal(new String(DATA, StandardCharsets.UTF_8), detached.getBytes()));
        byte[] hash = cn.com.brivotia.mobile.netcert.framework.crypto.CipherUtil.SM3WithId(DATA, "1234567812345678".getBytes(),
                new InfosecCert().getCert("fay").getPublicKey());
        assertTrue(signer.rawVerifyLocal(await(l -> signer.signHash("fay", PIN, hash, 0, "SM3", l)).getResultDesc(), DATA, "fay"));

        // A signature made by the local native call alone, without the server, does not verify.
        assertFalse(signer.rawVerifyLocal(new InfosecSign().signNative(DATA, "fay", PIN, null), DATA, "fay"));
        String imei = server.users.get("fay").imei;
        byte[] seed = server.users.get("fay").collabSeed;
        // Registering the device with the IMEI on record replaces the server's collaborative seed,
        // and signing still works afterwards.
        assertEquals("000000", await(l -> new OSLoginManager(ims.context).deviceRegiste("fay", imei, imei, "push-1", l)).getResultID());
        assertFalse(java.util.Arrays.equals(seed, server.users.get("fay").collabSeed));
        assertTrue(signer.rawVerifyLocal(await(l -> signer.sign("fay", PIN, DATA, 0, l)).getResultDesc(), DATA, "fay"));
        // With the server's share removed, signing fails with 200202.
        server.users.get("fay").share = null;
        assertEquals("200202", await(l -> signer.sign("fay", PIN, DATA, 0, l)).getResultID());
    }

    @Test
    public void homomorphicKeysSignAndTheCertificateWithTokenChainRuns() throws Exception {
        // With A12 set to 1, raw signing works but the certificate-with-token request gives
        // IE1013.
        server.config.put("A12", "1");
        collaborativeUser("gus");
        String raw = await(l -> signer.sign("gus", PIN, DATA, 0, l)).getResultDesc();
        assertTrue(signer.rawVerifyLocal(raw, DATA, "gus"));
        CertAndTokenManager manager = new CertAndTokenManager(ims.context);
        assertEquals("IE1013", await(l -> manager.request("gus", PIN, l)).getResultID());

        // After A12 is set back to 0 and the SDK initialized again, update issues a new
        // certificate that still signs.
        server.config.put("A12", "0");
        ims.initialize();
        X509Certificate first = new InfosecCert().getCert("gus");
        assertEquals("000000", await(l -> manager.update("gus", PIN, l)).getResultID());
        assertFalse(first.equals(new InfosecCert().getCert("gus")));
        assertTrue(signer.rawVerifyLocal(await(l -> signer.sign("gus", PIN, DATA, 0, l)).getResultDesc(), DATA, "gus"));
    }

    @Test
    public void serverBuiltRequestPairedCertificateAndSignedEnvelope() throws Exception {
        // A20, A14 of 3 and A18 together: the user gets a separate encryption certificate, and the
        // server opens the signed envelope.
        server.config.put("A20", "1");
        server.config.put("A14", "3");
        server.config.put("A18", "1");
        collaborativeUser("hal");
        IMSCertAction action = new IMSCertAction(ims.context);
        assertNotEquals(action.getCertificate("hal"), action.getEncryptCertificate("hal"));
        assertArrayEquals(DATA, action.certDecryptCipher(PIN, "hal", action.certEncryptData("hal", DATA)));
        String envelopeCert = await(l -> certs.getCertForEnvelop("CN=infosec_256", l)).getResultDesc();
        String envelope = await(l -> certs.makeSignedEnvelop("hal", PIN, envelopeCert, DATA, "sms4-cbc", l)).getResultDesc();
        assertArrayEquals(DATA, server.certs.openSignedEnvelope(envelope));
    }
}
