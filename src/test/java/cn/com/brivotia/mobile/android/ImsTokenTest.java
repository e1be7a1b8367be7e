/*
 * Tests the SDK's OTP token against the local IMS server: its code equals the server's own
 * computation and follows seed updates, wrong PINs count down to a lock, and online state follows
 * the server. setUp starts the server and initializes; each test signs up its own user and
 * requests the seed under PIN first where seeds matter. otp passes 6 and 60 in the same places as
 * the OtpEndpoints.code calls, so both sides compute from the same settings.
 */
package cn.com.brivotia.mobile.android;

import static cn.com.brivotia.mobile.android.ImsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.managers.TokenManager;
import cn.com.brivotia.mobile.android.managers.UserManager;
import cn.com.brivotia.mobile.android.result.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imsserver.ImsServer;
import imsserver.OtpEndpoints;

@RunWith(RobolectricTestRunner.class)
public class ImsTokenTest {
    private static final String PIN = "112233";
    private ImsTestSupport ims;
    private ImsServer server;
    private TokenManager tokens;

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSupport();
        server = ims.startServer();
        ims.initialize();
        tokens = new TokenManager(ims.context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String otp(String user, long time) throws Exception {
        Result result = await(l -> tokens.getOTP(user, PIN, "GUOMI", time, null, 6, 60, l));
        assertEquals("000000", result.getResultID());
        return result.getResultDesc();
    }

    @Test
    public void theTokensCodeIsTheServersForTheSameTimeStepAndFollowsTheSeedUpdate() throws Exception {
        ims.signUp(server, "frank");
        // A PC seed under id pc1 placed on the server must come down with requestSeed and be gone
        // after deleteUser.
        server.users.get("frank").pcSeeds.put("pc1", new byte[32]);
        assertEquals("000000", await(l -> tokens.requestSeed("frank", PIN, l)).getResultID());
        assertTrue(tokens.isSeedExistWithID("frank", "pc1"));
        // now + 19 must give the same code and now + 60 a new one; with 60-second windows counted
        // from 0, 1_700_000_000 is 20 seconds into its window, so +19 reaches second 39 of it and
        // +60 falls in the next.
        long now = 1_700_000_000L;
        String code = otp("frank", now);
        assertEquals(OtpEndpoints.code(server.users.get("frank").seed, now, null, 6, 60), code);
        assertEquals(code, otp("frank", now + 19));
        assertNotEquals(code, otp("frank", now + 60));

        // After updateSeed the code for the same time must match the server's new seed and not the
        // old one.
        byte[] oldSeed = server.users.get("frank").seed;
        assertEquals("000000", await(l -> tokens.updateSeed("frank", PIN, l)).getResultID());
        String updated = otp("frank", now);
        assertNotEquals(OtpEndpoints.code(oldSeed, now, null, 6, 60), updated);
        assertEquals(OtpEndpoints.code(server.users.get("frank").seed, now, null, 6, 60), updated);

        assertTrue(new UserManager(ims.context).deleteUser("frank"));
        assertFalse(tokens.isSeedExistWithID("frank", "pc1"));
    }

    @Test
    public void wrongPinsCountDownAndTheLastOneLocksTheUserWhileAChangedPinWorks() throws Exception {
        ims.signUp(server, "grace");
        await(l -> tokens.requestSeed("grace", PIN, l));
        // After changePIN the old PIN is wrong: the first try gives IE1010 with 5 in the
        // description, four more follow, and the sixth wrong try gives IE1045 and locks the user
        // on the server.
        assertEquals("000000", await(l -> tokens.changePIN("grace", PIN, "445566", l)).getResultID());
        assertEquals("000000", await(l -> tokens.verifyPIN("grace", "445566", l)).getResultID());
        Result wrong = await(l -> tokens.verifyPIN("grace", PIN, l));
        assertEquals("IE1010", wrong.getResultID());
        assertEquals("5", wrong.getResultDesc());
        for (int i = 0; i < 4; i++) {
            await(l -> tokens.verifyPIN("grace", PIN, l));
        }
        assertEquals("IE1045", await(l -> tokens.verifyPIN("grace", PIN, l)).getResultID());
        assertTrue(server.users.get("grace").locked);

        UserManager users = new UserManager(ims.context);
        // Unlocking with the outbox code resets the count, so five wrong tries afterwards don't
        // lock and the new PIN still gives 000000.
        assertEquals("000000", await(l -> users.unLockUser("grace", server.outbox.get("grace"), l)).getResultID());
        for (int i = 0; i < 5; i++) {
            await(l -> tokens.verifyPIN("grace", PIN, l));
        }
        assertEquals("000000", await(l -> tokens.verifyPIN("grace", "445566", l)).getResultID());
        assertFalse(server.users.get("grace").locked);
    }

    @Test
    public void tokenStateOnlineFollowsTheServersNetpassState() throws Exception {
        ims.signUp(server, "heidi");
        // netpassState values 0 to 4 map in order to these results; only state 4 counts as online.
        String[] expected = {"IE1022", "IE1024", "IE1023", "IE1025", "000000"};
        for (int state = 0; state < expected.length; state++) {
            server.users.get("heidi").netpassState = state;
            assertEquals(expected[state], await(l -> tokens.getStatusOnLine("heidi", l)).getResultID());
        }
    }
}
