/*
 * Drives the app through a text console under Robolectric and checks what the console prints back,
 * one feature per test. Each command goes through AppConsole.handle, and the console writes its
 * output into a shared byte buffer. run() returns only the lines added since its last call, so
 * each assertion sees just the output of its own commands. The event() and started() helpers parse
 * two kinds of line: "event " lines carry the JSON message sent to Dart, and "started " lines
 * carry the JSON of a launched intent. Tests that need the consent flag issue goRegisterUmeng and
 * then "restart", because the SDK work tied to consent happens at the next cold start.
 */
package hostconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Base64;

import com.huawei.hms.analytics.HiAnalytics;
import com.pelrofen.sdk.vpumorecardpicprekv.ccrengine.CCREngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import Class.Biometrics.DL.fingerlib.helper.FingerPrintHelper;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;


/** The Pigeon jobs, typed into the start's console as a user of it does, against MainActivity and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Application context of the Robolectric run, shared by prefs(), the profile checks and the
     * file created for the self-update test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Receives everything the console prints; run() splits it into lines.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private AppConsole console;
    /**
     * Count of output lines already handed out by run(); run() slices from this index.
     */
    private int seen;

    @Before
    public void start() throws Exception {
        // The helper keeps a static field named instance; clearing it before each test stops a
        // helper built in an earlier test from being reused.
        java.lang.reflect.Field fingerprints = FingerPrintHelper.class.getDeclaredField("instance");
        fingerprints.setAccessible(true);
        fingerprints.set(null, null);
        console = new AppConsole(new PrintStream(bytes, true, "UTF-8"));
        console.start();
        // Running with no commands marks the console's start-up output as seen, so the first
        // assertion of a test does not include it.
        run();
    }

    @After
    public void stop() throws Exception {
        // Shuts the console down after every test, whether it passed or failed.
        console.stop();
    }

    private List<String> run(String... commands) {
        for (String command : commands) {
            console.handle(command);
        }
        String[] all = new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\n");
        List<String> fresh = new ArrayList<>(Arrays.asList(all).subList(Math.min(seen, all.length), all.length));
        seen = all.length;
        return fresh;
    }

    private static String call(String method, String more) {
        // Builds a console "call" line whose JSON has methodName; more is pasted in after it and
        // must begin with a comma. For example, call("openSetting", "") gives call
        // {"methodName":"openSetting"}.
        return "call {\"methodName\":\"" + method + "\"" + more + "}";
    }

    /** The one message sent to Dart under name, or null. */
    private static JSONObject event(List<String> lines, String name) throws Exception {
        JSONObject found = null;
        for (String line : lines) {
            // substring(6) drops the "event " prefix; a line matches when its JSON field
            // methodname (lower case) equals name.
            if (line.startsWith("event ") && new JSONObject(line.substring(6)).optString("methodname").equals(name)) {
                // Fails the test if the same method name is sent to Dart more than once in these
                // lines.
                assertNull("sent twice: " + name, found);
                found = new JSONObject(line.substring(6));
            }
        }
        return found;
    }

    private static JSONObject started(List<String> lines) throws Exception {
        for (String line : lines) {
            if (line.startsWith("started ")) {
                // substring(8) drops the "started " prefix; only the first launched intent in the
                // lines is returned.
                return new JSONObject(line.substring(8));
            }
        }
        return null;
    }

    private SharedPreferences prefs() {
        // These are the preferences the app reads and writes for firstInitUmeng and pushMessage.
        return app.getSharedPreferences("hjtSharePreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void consentStartsTheSdksAtTheNextColdStart() {
        HiAnalytics.getInstance(app).userProfile.clear();
        // Without consent, a cold start leaves the cleared analytics profile empty.
        run("restart");
        assertTrue(HiAnalytics.getInstance(app).userProfile.isEmpty());
        run(call("goRegisterUmeng", ""));
        assertTrue(prefs().getBoolean("firstInitUmeng", false));
        // The ANDROID_ID set here is the value expected as userKey after the next restart.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        run("restart");
        assertEquals("a1b2c3", HiAnalytics.getInstance(app).userProfile.get("userKey"));
    }

    @Test
    public void huaweiSignInReportsTheCodeOrTheStatusAndHmsPresenceIsTold() throws Exception {
        assertEquals("com.huawei.hms.account.signIn", started(run(call("hwAccountLogin", ""))).getString("action"));
        // "result 1003 -1" delivers an activity result for request 1003 with RESULT_OK and these
        // JSON extras; the code and union id come back as successCode and successUnionId.
        JSONObject signedIn = event(run("result 1003 -1 {\"unionId\":\"u-1\",\"authorizationCode\":\"code-1\"}"), "hwAccountLogin");
        assertEquals("success", signedIn.getString("result"));
        assertEquals("code-1", signedIn.getString("successCode"));
        assertEquals("u-1", signedIn.getString("successUnionId"));
        // removeHwLogin prints nothing at all.
        assertTrue(run(call("removeHwLogin", "")).isEmpty());
        // Result code 0 is RESULT_CANCELED; the numeric statusCode is reported as the string
        // errorCode "2012".
        JSONObject refused = event(run("result 1003 0 {\"statusCode\":2012}"), "hwAccountLogin");
        assertEquals("failed", refused.getString("result"));
        assertEquals("2012", refused.getString("errorCode"));

        assertEquals("-1", event(run(call("supportHWCoreService", "")), "supportHWCoreService").getString("isSupport"));
        // isSupport is "-1" until the package is installed, and "0" after "install".
        assertEquals("0", event(run("install com.huawei.hwid", call("supportHWCoreService", "")), "supportHWCoreService").getString("isSupport"));
    }

    @Test
    public void weChatAndOneTapSignInAndThePasswordHashReachFlutter() throws Exception {
        assertTrue(event(run(call("goThirdPartyLoginWeChat", "")), "goThirdPartyLoginWeChat").toString().contains("微信未安装"));
        // The component string is package/class, so the part before the slash is the launched
        // app's package.
        assertEquals("com.tencent.mm", started(run("install com.tencent.mm", call("goThirdPartyLoginWeChat", "")))
                .getString("component").split("/")[0]);
        assertTrue(event(run(call("goThirdPartyLogoutWeChat", "")), "goThirdPartyLogoutWeChat").toString().contains("未授权"));
        // "wechat ok c-1" simulates a completed authorisation, after which logout reports success
        // instead of the not-authorised message.
        assertEquals("c-1", event(run("wechat ok c-1"), "goThirdPartyLoginWeChat").getString("code"));
        assertEquals("success", event(run(call("goThirdPartyLogoutWeChat", "")), "goThirdPartyLogoutWeChat").getString("result"));

        assertFalse(event(run(call("goVerfiyToken", "")), "goVerfiyToken").has("token"));
        // A token is only returned once "sim" has given the device a phone number.
        assertTrue(event(run("sim 13800000000", call("goVerfiyToken", "")), "goVerfiyToken").has("token"));

        // The uid 7 becomes the salt as the string "7".
        String hash = event(run(call("goPBKDF2Password", ",\"requestMap\":{\"uid\":7,\"password\":\"pw\"}")), "PBKDF2PSD").getString("PBKDF2Password");
        javax.crypto.SecretKeyFactory pbkdf2 = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // This recomputes PBKDF2 with HMAC-SHA256, 10000 iterations and a 256-bit key over
        // password "pw".
        byte[] expected = pbkdf2.generateSecret(new javax.crypto.spec.PBEKeySpec("pw".toCharArray(), "7".getBytes(), 10000, 256)).getEncoded();
        // BigInteger.toString(16) drops leading zeros, so they are stripped from the app's hash
        // too; a key starting 0x0a gives "a…" on both sides.
        assertEquals(new java.math.BigInteger(1, expected).toString(16), hash.replaceFirst("^0+", ""));
    }

    @Test
    public void theTradePasswordIsSavedAndReturnedByFingerprint() throws Exception {
        assertEquals("1", event(run(call("getBiometricsTypeTouchID", "")), "goBiometricsTouchID").getString("value"));
        // "open", "finger ok" and "finish" show the fingerprint screen, report a matching finger
        // and close it; saving reports type success.
        assertEquals("success", event(run(call("goBiometricsSavePwd", ",\"requestList\":[\"135790\",\"u1\"]"), "open", "finger ok", "finish"),
                "biometricsSuccess").getString("type"));
        assertEquals("135790", event(run(call("goBiometricsReturnTradePwd", ",\"contentStr\":\"u1\""), "open", "finger ok", "finish"),
                "biometricsSuccessTradePwd").getString("tradePwd"));
        // A fingerprint error is reported under biometricsOthers instead of returning the
        // password.
        assertEquals("biometricsOthers", event(run(call("goBiometricsReturnTradePwd", ",\"contentStr\":\"u1\""), "open", "finger error", "finish"),
                "biometricsOthers").getString("methodname"));
        // Back followed by the dialog's cancel button is reported as type userCancel.
        assertEquals("userCancel", event(run(call("goBiometricsReturnTradePwd", ",\"contentStr\":\"u1\""), "open", "back", "click finger_dialog_cancel", "finish"),
                "biometricsOthers").getString("type"));
        // The saved password is still returned after the failed and the cancelled attempts.
        assertEquals("135790", event(run(call("goBiometricsReturnTradePwd", ",\"contentStr\":\"u1\""), "open", "finger ok", "finish"),
                "biometricsSuccessTradePwd").getString("tradePwd"));
    }

    @Test
    public void cardScansAreRefusedTheirLicenceAndAScanResultReachesFlutter() throws Exception {
        // The wait lets the asynchronous licence check finish before the output is read; it ends
        // in a failure toast.
        assertTrue(run(call("authCCCard", ""), "wait 1500").stream().anyMatch(l -> l.startsWith("toast 授权失败")));
        Intent scanned = new Intent().putExtra("EXTRA_KEY_RESULT",
                CCREngine.ResultData.fromJson("{\"type\":\"bank_card\",\"item_list\":[{\"key\":\"number\",\"value\":\"6222 0200 1234\"}]}"));
        // Request code 10002 carries the bank-card result.
        Shadows.shadowOf(console.mainActivity()).callOnActivityResult(10002, Activity.RESULT_OK, scanned);
        // Spaces in the scanned number are removed before it is sent as bandNumber.
        assertEquals("62220200 1234".replace(" ", ""), event(run(), "goBackBankCarBean").getString("bandNumber"));
        Intent idScanned = new Intent().putExtra("EXTRA_KEY_RESULT", com.pelrofen.sdk.vpumorecardpicprekv.idcardscan.ResultData.fromJson(
                "{\"type\":\"id_card\",\"item_list\":[{\"key\":\"id_number\",\"value\":\"110101199001011234\"}]}", "/data/card.jpg"));
        // Request code 10001 carries the ID-card result, built with the path of the card image.
        Shadows.shadowOf(console.mainActivity()).callOnActivityResult(10001, Activity.RESULT_OK, idScanned);
        assertEquals("110101199001011234", event(run(), "goBackIdCardBean").getString("IdCard"));
        // the card numbers reach Flutter, not the log
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("110101199001011234") || log.msg.contains("62220200")));
        // A cancelled ID scan (result code 0) shows a hint toast instead of sending an event.
        assertTrue(run("result 10001 0").stream().anyMatch(l -> l.startsWith("toast 若图片不能正常识别")));
    }

    @Test
    public void pushDataTheChannelAndTheDeviceTokenAreHandedToFlutter() throws Exception {
        // The device token is only available after consent and a restart; "push token" supplies
        // it.
        assertEquals("token-9", event(run(call("goRegisterUmeng", ""), "restart", "push token token-9", call("goUMDeviceToken", "")), "deviceTokenStr").getString("value"));
        // The tapped push payload is sent under goBackBankCarBean with its fields kept.
        assertEquals("orders", event(run("push tap {\"page\":\"orders\"}"), "goBackBankCarBean").getString("page"));
        assertEquals("official", event(run(call("goDownloadChannel", "")), "downLoadChannelStr").getString("value"));
        // commit() writes synchronously, so the stored message is in place before the call that
        // reads it.
        prefs().edit().putString("pushMessage", "{\"page\":\"orders\"}").commit();
        assertEquals("{\"page\":\"orders\"}", event(run(call("goUMPushMessageChannel", "")), "offLineUMPushInfo").getString("messageData"));
        // The second call sends no event, so a stored message is handed over only once.
        assertNull(event(run(call("goUMPushMessageChannel", "")), "offLineUMPushInfo"));
    }

    @Test
    public void webPagesAndCustomerServiceOpen() throws Exception {
        JSONObject web = started(run(call("openWebView", ",\"requestList\":[\"https://app.example/help\",\"default\",\"帮助\"]")));
        // The first list item is the URL and the third is passed as the title extra.
        assertEquals("com.pengyang.retail.hjt_plus_flutter/Class.Activity.WebViewActivity", web.getString("component"));
        assertEquals("帮助", web.getJSONObject("extras").getString("title"));
        // The post data for this page includes the client version.
        assertTrue(started(run(call("gotucao", ",\"requestList\":[\"张三\",\"u1\"]"))).getJSONObject("extras")
                .getString("WEBVIEW_POSTDATA").contains("clientVersion=1.0.0"));
        assertTrue(started(run(call("startServiceLive800", ",\"requestList\":[\"https://kf.example\",\"张三\",\"u1\"]")))
                .getString("component").endsWith("Live800WebActivity"));
        assertEquals("android.settings.SETTINGS", started(run(call("openSetting", ""))).getString("action"));

        // Without the app installed, the link jump only shows a toast.
        assertTrue(run(call("goLinkJumpWXKF", ",\"requestList\":[\"https://work.weixin.qq.com/kfid/k1\"]")).contains("toast 微信未安装"));
        run("install com.tencent.mm");
        // With the app installed, an empty link prints nothing and starts nothing.
        assertEquals(Arrays.asList(), run(call("goLinkJumpWXKF", ",\"requestList\":[\"\"]")));
        assertTrue(started(run(call("goLinkJumpWXKF", ",\"requestList\":[\"https://work.weixin.qq.com/kfid/k1\"]"))).getString("component").startsWith("com.tencent.mm/"));
        assertTrue(started(run(call("goLinkJumpUMMin", ",\"requestList\":[\"pages/index\"]"))).getString("component").startsWith("com.tencent.mm/"));
    }

    @Test
    public void sharingReachesWeChatOnlyWhenItIsInstalled() throws Exception {
        Bitmap poster = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        poster.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG is Base64-encoded without line breaks so it fits in a JSON string of the call.
        String image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // Sharing checks that the app is installed before doing anything else.
        assertTrue(run(call("goLinkInvite", ",\"requestList\":[\"https://app.example/i\",\"邀请\",\"来注册\",\"shareWeChat\"]")).contains("toast 微信未安装"));
        List<String> shared = run("install com.tencent.mm", call("goLinkInviteImage", ",\"requestList\":[\"" + image + "\",\"shareWeChat\"]"));
        assertTrue(started(shared).getString("component").startsWith("com.tencent.mm/"));
    }

    @Test
    public void bankBindingReportsTheBanksAnswer() throws Exception {
        run(call("goBindCardCMB", ",\"requestList\":[\"https://bank.example/bind\"]"), "open");
        // A page that is not the app's callback URL is loaded in the web view.
        assertTrue(run("page https://bank.example/step2").contains("loads https://bank.example/step2"));
        // Reaching the callback URL sends its respmsg value as onResp.
        assertEquals("ok", event(run("page https://app.example/cmb?respmsg=ok", "finish"), "goCMBBindSuccess").getString("onResp"));
    }

    @Test
    public void selfUpdateInstallsWhenAllowedAndTellsFlutterWhenDenied() throws Exception {
        File apk = new File(app.getFilesDir(), "hjt-2.apk");
        // The APK must exist in the files directory for the content URI built from it.
        assertTrue(apk.createNewFile());
        String install = call("goInstallPlugin", ",\"requestList\":[\"" + apk.getPath() + "\",\"2\"]");
        // Denying request 10010 sends the APK path and number back to Dart so the install can be
        // retried.
        JSONObject denied = event(run(install, "grant 10010 no"), "systemRequestPermission");
        assertEquals(apk.getPath(), denied.getString("apkPath"));
        assertEquals("2", denied.getString("apkNumber"));
        // Repeating the install call asks for the permission again.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(run(install)).getString("action"));
        JSONObject installer = started(run("grant 10010 yes"));
        // Granting it launches the installer with a FileProvider URI that maps the files
        // directory.
        assertEquals("content://com.pengyang.retail.hjt_plus_flutter.fileprovider/files/hjt-2.apk", installer.getString("data"));

        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", started(run(call("goUnknownAppSources", ""))).getString("action"));
        // Returning from the unknown-sources settings with RESULT_OK launches a VIEW intent; a
        // cancelled return starts nothing.
        assertEquals("android.intent.action.VIEW", started(run("result 10086 -1")).getString("action"));
        assertNull(started(run("result 10086 0")));
    }

    @Test
    public void anAppLinkIsShortenedByTheLinkService() throws Exception {
        run(call("goRegisterUmeng", ""), "restart");
        // The shortening call answers asynchronously, so the wait comes before reading
        // backAppLinkingUrl.
        JSONObject link = event(run(call("appLinkingUrl", ",\"requestList\":[\"https://app.example/goods/7\"]"), "wait 1500"), "backAppLinkingUrl");
        assertTrue(link.getString("longUrl").startsWith("https://links.example"));
        assertTrue(link.getString("shortUrl").startsWith("https://links.example/"));
    }

    @Test
    public void theAsyncImsCallsAnswer() throws Exception {
        // An "async" line expects a "reply" line; before any init, the init check answers false.
        assertTrue(run("async {\"methodName\":\"IMHttpInitResult\"}").contains("reply {\"result\":{\"result\":null,\"replyMap\":{\"result\":false}}}"));
        // The request goes to port 1 on the loopback address, and after the wait it is answered
        // with 999999 and a null replyMap.
        List<String> reply = run("async {\"methodName\":\"IMMHttpRequest\",\"contentStr\":\"https://127.0.0.1:1/x\",\"requestList\":[\"post\",\"M20240001\"],"
                + "\"headerMap\":{\"X-requestid\":\"r1\",\"X-timestamp\":\"1\"},\"requestMap\":{}}", "wait 8000");
        // The reply lines are the failure message, so a mismatch shows what was printed.
        assertTrue(reply.toString(), reply.contains("reply {\"result\":{\"result\":\"999999\",\"replyMap\":null}}"));
    }

    @Test
    public void thePluginsAnswerOnTheAppsEngine() {
        Object[] reply = new Object[1];
        Map<String, Object> event = new HashMap<>();
        event.put("event", "open_orders");
        // The encoded method call goes straight to the engine's Dart side on the plugin's channel,
        // bypassing the console.
        console.mainActivity().getFlutterEngine().getDartExecutor().getDartSide().send("umeng_common_sdk",
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("onEvent", event)),
                envelope -> reply[0] = StandardMethodCodec.INSTANCE.decodeEnvelope(envelope));
        // The assertion reads reply right after send, so it relies on the reply callback having
        // run by then.
        assertEquals(Arrays.asList(0, true), reply[0]);
    }
}
