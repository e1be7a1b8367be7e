/*
 * Tests SDK initialization, log upload, the version check and the user lifecycle against a local
 * IMS server. setUp only starts the server, so each test calls initialize itself, often after
 * changing server config it wants the SDK to read. runUserJobs holds the whole lifecycle for one
 * user name and is shared by two tests, and waitFor polls for effects that arrive asynchronously
 * while running the main looper.
 */
package cn.com.brivotia.mobile.android;

import static cn.com.brivotia.mobile.android.ImsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.managers.AppManager;
import cn.com.brivotia.mobile.android.managers.UserManager;
import cn.com.brivotia.mobile.android.result.Result;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.logging.Level;

import imsserver.ImsServer;

@RunWith(RobolectricTestRunner.class)
public class ImsSdkCoreTest {
    private ImsTestSupport ims;
    private ImsServer server;

    @Before
    public void setUp() throws Exception {
        ims = new ImsTestSupport();
        server = ims.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializationRegistersTheDeviceAndKeepsTheServersConfig() throws Exception {
        // A10 set to 45000 before initialize comes back from getQRCodeExpireMillSeconds as 45000,
        // so initialization loads the server's config.
        server.config.put("A10", "45000");
        assertEquals("000000", ims.initialize().getResultID());
        assertTrue(server.devices.containsKey(DeviceInfo.getDeviceId(ims.context)));
        assertEquals(45000, IMSSdk.getQRCodeExpireMillSeconds());
        assertTrue(IMSSdk.isCertAvailable());

        // With the server stopped, initialize must answer IE1019.
        server.stop();
        assertEquals("IE1019", ims.initialize().getResultID());
    }

    @Test
    public void logRecordsReachTheServerAndThoseKeptWhileItIsDownAreSentAtTheNextStart() throws Exception {
        ims.initialize();
        // A SEVERE record logged through the SDK's logger must show up in server.logs.
        IMSSdk.mLogger.log(Level.SEVERE, "first record");
        waitFor(() -> server.logs.stream().anyMatch(l -> l.contains("first record")));

        // Two records are logged while the server is down and the 500 ms pause lets the logger run
        // with nothing listening; after a new server starts and the SDK initializes again, both
        // records must still arrive.
        server.stop();
        IMSSdk.mLogger.log(Level.SEVERE, "kept one");
        IMSSdk.mLogger.log(Level.SEVERE, "kept two");
        Thread.sleep(500);
        server = ims.startServer();
        ims.initialize();
        waitFor(() -> server.logs.stream().anyMatch(l -> l.contains("kept one")) && server.logs.stream().anyMatch(l -> l.contains("kept two")));
    }

    /**
     * Polls the condition up to 500 times, running the main looper and sleeping 10 ms each round,
     * so about 5 seconds plus looper time, then asserts it so a condition that never held fails
     * the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void versionCheckGivesTheDownloadUrlOnlyForANewerVersion() throws Exception {
        ims.initialize();
        String pkg = ims.context.getPackageName();
        server.setAppVersion(pkg, 2, "/apk/hjt.apk");
        Result newer = await(l -> new AppManager(ims.context).checkIntegratorVersion(l));
        assertEquals("000000", newer.getResultID());
        assertEquals("http://" + ims.host + "/apk/hjt.apk", newer.getResultDesc());

        // With version 1 registered the check answers IE1017, so the installed app does not count
        // as older than version 1.
        server.setAppVersion(pkg, 1, "/apk/hjt.apk");
        assertEquals("IE1017", await(l -> new AppManager(ims.context).checkIntegratorVersion(l)).getResultID());
    }

    @Test
    public void usersAreAddedSignedUpLockedUnlockedUpdatedAndDeleted() throws Exception {
        ims.initialize();
        runUserJobs("alice");
    }

    private void runUserJobs(String name) throws Exception {
        UserManager users = new UserManager(ims.context);
        // newUser returns the new user's uid in the description, which getSignCode needs.
        Result added = await(l -> users.newUser(name, "张三", "13800000000", "", 2, 1, l));
        assertEquals("000000", added.getResultID());
        String uid = added.getResultDesc();

        Result code = await(l -> users.getSignCode(name, uid, 2, l));
        // The code getSignCode returns must match the server's outbox; signing up with a code
        // chosen to differ from it (111111 if the code is 000000, else 000000) must give 200101.
        assertEquals(server.outbox.get(name), code.getResultDesc());
        assertEquals("200101", await(l -> users.signUp(name, "000000".equals(code.getResultDesc()) ? "111111" : "000000", l)).getResultID());
        assertEquals("000000", await(l -> users.signUp(name, code.getResultDesc(), l)).getResultID());
        assertTrue(users.getSignedUsers().contains(name));
        assertEquals("张三", users.getRealName(name));

        Result state = await(l -> users.getStatusOnLine(name, l));
        assertEquals("online", new JSONObject(state.getResultDesc()).getString("status"));

        // The lock must show locally through isLocked; a wrong unlock code gives 200104 and keeps
        // the lock, while the code the server put in its outbox lifts it.
        assertEquals("000000", await(l -> users.lockUser(name, l)).getResultID());
        assertTrue(users.isLocked(name));
        assertEquals("200104", await(l -> users.unLockUser(name, "wrong", l)).getResultID());
        assertTrue(users.isLocked(name));
        assertEquals("000000", await(l -> users.unLockUser(name, server.outbox.get(name), l)).getResultID());
        assertFalse(users.isLocked(name));

        // The new email must reach both the server's user record and the SDK's local record.
        assertEquals("000000", await(l -> users.updateUserEmail(name, "", "a@example.com", l)).getResultID());
        assertEquals("a@example.com", server.users.get(name).email);
        assertEquals("a@example.com", users.getEmail(name));

        // deleteUser answers with a boolean, and the name must leave the list of signed users.
        assertTrue(users.deleteUser(name));
        assertFalse(users.getSignedUsers().contains(name));
    }

    @Test
    public void userJobsRunUnderEachRequestCheckAndAWrongHmacIsRefused() throws Exception {
        // Each A14 value 1, 2 and 3 gets a fresh initialize and its own user name, since the
        // server keeps earlier users for the whole test.
        for (String type : new String[]{"1", "2", "3"}) {
            server.config.put("A14", type);
            ims.initialize();
            runUserJobs("user" + type);
        }
        server.config.put("A14", "2");
        ims.initialize();
        // With A14 at 2 and the app secret replaced, newUser must be refused with 100401 and the
        // server must not hold the user.
        IMSSdk.appSecretKey = "d3Vgblniv1BxxlA2";
        Result refused = await(l -> new UserManager(ims.context).newUser("mallory", "x", "13800000001", "", 2, 0, l));
        assertEquals("100401", refused.getResultID());
        assertFalse(server.users.containsKey("mallory"));
    }
}
