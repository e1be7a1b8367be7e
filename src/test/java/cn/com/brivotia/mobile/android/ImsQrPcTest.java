/*
 * Tests QR-code login to a PC session, PC binding and device re-registration against the local IMS
 * server. setUp signs up a user and requests certificate and token under PIN, so both certificate
 * signatures and OTPs are available in every test. The server's qrPc part issues login QR texts
 * and bind codes and keeps per-session login state, which the tests read back after each SDK call.
 * postQrLogin bypasses QRManager's own answer and posts a chosen one, which lets the tests reach
 * the server's refusal of a signature over other data and of an old OTP.
 */
package cn.com.brivotia.mobile.android;

import static cn.com.brivotia.mobile.android.ImsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.managers.CertAndTokenManager;
import cn.com.brivotia.mobile.android.managers.OSLoginManager;
import cn.com.brivotia.mobile.android.managers.QRManager;
import cn.com.brivotia.mobile.android.managers.SignManager;
import cn.com.brivotia.mobile.android.managers.TokenManager;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import imsserver.ImsServer;

@RunWith(RobolectricTestRunner.class)
public class ImsQrPcTest {
    private static final String PIN = "135790";
    private ImsTestSupport ims;
    private ImsServer server;

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSupport();
        server = ims.startServer();
        ims.initialize();
        ims.signUp(server, "ivan");
        await(l -> new CertAndTokenManager(ims.context).request("ivan", PIN, l));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The login request as QRManager sends it, with the given answer in signeddata. */
    private Result postQrLogin(String qr, String answer, int flag) throws Exception {
        IMSQRAction action = new IMSQRAction(ims.context);
        Map<String, String> params = action.buildQrLoginParams("ivan", action.parseQrData(qr), answer, flag);
        return await(l -> IMSSdk.networkInterface.httpPost("/MAuthServer/qrcode/loginByQRCode.action", params,
                new NetworkInterface.NetworkCallback<JSONObject>() {
                    @Override
                    public void onSucceed(JSONObject response) {
                        l.handleResult(action.parseQrLoginResult(decodeFilter(response)));
                    }

                    @Override
                    public void onFailed(String error) {
                        l.handleResult(new Result("IE1036", error));
                    }
                }));
    }

    @Test
    public void qrLoginByCertificateAndByOtpLogsThePcSessionIn() throws Exception {
        QRManager qr = new QRManager(ims.context);
        // One login for each sign format 0, 1 and 2, each with a fresh QR; the second |-separated
        // field of the QR text keys the server's session, so a text a|b is looked up as
        // sessions.get(b).
        for (int format = 0; format < 3; format++) {
            String text = server.qrPc.issueLoginQr("PC-1");
            // An effectively final copy of the loop counter, which the lambda needs.
            int signFormat = format;
            assertEquals("000000", await(l -> qr.qrLoginByCert("ivan", PIN, text, signFormat, l)).getResultID());
            assertTrue(server.qrPc.sessions.get(text.split("\\|")[1]).loggedIn);
        }
        String byToken = server.qrPc.issueLoginQr("PC-1");
        assertEquals("000000", await(l -> qr.qrLoginByToken("ivan", PIN, byToken, l)).getResultID());
        assertTrue(server.qrPc.sessions.get(byToken.split("\\|")[1]).loggedIn);

        // A QR text that did not come from issueLoginQr must be refused with IE1013.
        assertEquals("IE1013", await(l -> qr.qrLoginByCert("ivan", PIN, "pclogin|123", 0, l)).getResultID());

        String forged = server.qrPc.issueLoginQr("PC-1");
        // A valid signature over other data than this QR's random, posted with flag 1, must be
        // refused with 400002.
        String otherSignature = await(l -> new SignManager(ims.context).sign("ivan", PIN, "another random".getBytes(), 0, l)).getResultDesc();
        assertEquals("400002", postQrLogin(forged, otherSignature, 1).getResultID());

        String stale = server.qrPc.issueLoginQr("PC-1");
        String random = stale.split("\\|")[1];
        // An OTP for a time 600 seconds back, with the QR's random as challenge, posted with flag
        // 0, must get 400002 and leave the session not logged in.
        String oldOtp = await(l -> new TokenManager(ims.context).getOTP("ivan", PIN, "GUOMI", System.currentTimeMillis() / 1000 - 600, random, 6, 60, l)).getResultDesc();
        assertEquals("400002", postQrLogin(stale, oldOtp, 0).getResultID());
        assertFalse(server.qrPc.sessions.get(random).loggedIn);
    }

    @Test
    public void aPcIsBoundWithItsCodeAndListedWithItsLoginLog() throws Exception {
        OSLoginManager os = new OSLoginManager(ims.context);
        String code = server.qrPc.issueBindCode("PC-2");
        // The wrong code is chosen to differ from the issued one: 00000000, or 11111111 if
        // 00000000 was issued; binding with it must give 400101, and the issued code must then
        // bind.
        assertEquals("400101", await(l -> os.bind("ivan", "办公电脑", "PC-2", "00000000".equals(code) ? "11111111" : "00000000", l)).getResultID());
        assertEquals("000000", await(l -> os.bind("ivan", "办公电脑", "PC-2", code, l)).getResultID());

        // The PC list is a JSON array whose first entry carries the bound PC's id in pcimei and
        // the given name in pcname.
        JSONArray pcs = new JSONArray(await(l -> os.getPCList("ivan", l)).getResultDesc());
        assertEquals("PC-2", pcs.getJSONObject(0).getString("pcimei"));
        assertEquals("办公电脑", pcs.getJSONObject(0).getString("pcname"));

        // One QR login to the bound PC must leave exactly one login-log entry, with result
        // success.
        await(l -> new QRManager(ims.context).qrLoginByCert("ivan", PIN, server.qrPc.issueLoginQr("PC-2"), 0, l));
        JSONArray log = new JSONArray(await(l -> os.getLoginLog("ivan", "PC-2", l)).getResultDesc());
        assertEquals(1, log.length());
        assertEquals("success", log.getJSONObject(0).getString("result"));
    }

    @Test
    public void aNewDeviceIsRegisteredForTheUserAndThePushIdIsKept() throws Exception {
        OSLoginManager os = new OSLoginManager(ims.context);
        // getPushID answers with the push token it was given.
        Result push = await(l -> os.getPushID("ivan", "push-token-1", l));
        assertEquals("push-token-1", push.getResultDesc());

        // Re-registration is refused with 400201 when the device id passed isn't this device's,
        // and succeeds with it; the server user then holds the new imei and pushId.
        String device = DeviceInfo.getDeviceId(ims.context);
        assertEquals("400201", await(l -> os.deviceRegiste("ivan", "not-this-one", "NEW-DEVICE", "push-2", l)).getResultID());
        assertEquals("000000", await(l -> os.deviceRegiste("ivan", device, "NEW-DEVICE", "push-2", l)).getResultID());
        assertEquals("NEW-DEVICE", server.users.get("ivan").imei);
        assertEquals("push-2", server.users.get("ivan").pushId);
    }
}
