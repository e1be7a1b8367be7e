/*
 * Robolectric tests for app-level wiring: push consent, token and notification handling in
 * HjtApplication, sharing through the Umeng share SDK with and without WeChat installed, and two
 * Flutter method channels. The push test checks where a clicked notification's extra data goes. It
 * is stored in shared preferences when no PushTarget screen is running and delivered to the
 * running one otherwise. The channel test sends encoded method calls from the Dart side of a real
 * FlutterEngine and uploads a Logan log to a local HTTP server.
 */
package Class.Base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import Class.Logan.FlutterLoganPlugin;
import Class.utils.UmengCommonSdkPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

@RunWith(RobolectricTestRunner.class)
public class ConsentPushShareTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Uses the same preferences file name that the assertions expect the app to write, so the
     * stored flag, token and message can be read directly.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("hjtSharePreferences", Context.MODE_PRIVATE);
    }

    /**
     * A running PushTarget screen that records pushed data and tokens in arrival order.
     */
    public static class MainScreen extends Activity implements HjtApplication.PushTarget {
        final List<Object> received = new ArrayList<>();

        @Override
        public void setPushData(Map<String, String> data) {
            received.add(data);
        }

        @Override
        public void setPushToken(String pushToken) {
            received.add(pushToken);
        }
    }

    @Test
    public void consentStartsUmengAndKeepsThePushTokenAndPushDataGoesToTheRunningScreenOrIsKept() throws Exception {
        HjtApplication.setInitUmeng();
        assertTrue(prefs().getBoolean("firstInitUmeng", false));
        // The registration callback is called directly with a token, as the push SDK would call it
        // on success.
        HjtApplication.REGISTER_CALLBACK.onSuccess("device-token-1");
        assertEquals("device-token-1", prefs().getString("deviceToken", null));

        UMessage message = new UMessage(new JSONObject("{\"msg_id\":\"m1\",\"display_type\":\"notification\","
                + "\"body\":{\"title\":\"t\",\"text\":\"x\",\"after_open\":\"go_app\"},\"extra\":{\"page\":\"orders\"}}"));
        // No PushTarget activity exists yet, so the message's extra map is saved as JSON under
        // pushMessage.
        HjtApplication.CLICK_HANDLER.launchApp(app, message);
        assertEquals("orders", new JSONObject(prefs().getString("pushMessage", "{}")).getString("page"));

        // The saved message is removed so the later null check shows that the second click was not
        // stored.
        prefs().edit().remove("pushMessage").commit();
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        HjtApplication.CLICK_HANDLER.launchApp(app, message);
        HjtApplication.REGISTER_CALLBACK.onSuccess("device-token-2");
        // Index 0 is the extra map from the click and index 1 the new token, matching the call
        // order.
        assertEquals("orders", ((Map<?, ?>) screen.received.get(0)).get("page"));
        assertEquals("device-token-2", screen.received.get(1));
        assertNull(prefs().getString("pushMessage", null));
    }

    /**
     * Records only results, error messages and cancels; onStart is ignored so the list holds
     * outcomes alone.
     */
    private static final class Outcome implements UMShareListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            events.add("result " + platform);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable throwable) {
            events.add("error " + throwable.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            events.add("cancel");
        }
    }

    @Test
    public void aPictureSharedReachesWeChatWhenInstalledAndWithoutItTheErrorIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UMWeb web = new UMWeb("https://app.example/invite");
        web.setTitle("邀请");
        web.setDescription("来注册");
        web.setThumb(new UMImage(activity, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Outcome missing = new Outcome();
        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(web).setCallback(missing).share();
        // With no WeChat package installed, the share fails through onError with that message.
        assertEquals(Arrays.asList("error 微信未安装"), missing.events);

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering the WeChat package name with the shadow package manager lets the moments
        // share go ahead.
        Shadows.shadowOf(app.getPackageManager()).installPackage(weChat);
        Outcome picture = new Outcome();
        new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                .withMedia(new UMImage(activity, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))).setCallback(picture).share();
        assertEquals(Arrays.asList("result WEIXIN_CIRCLE"), picture.events);
        // The share hands off by starting an activity in the WeChat package.
        assertEquals("com.tencent.mm", Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * Encodes a method call, sends it from the Dart side and decodes the reply envelope. The
     * result is only filled in if the plugin replies before send returns; otherwise null is
     * returned.
     */
    private static List<Object> call(BinaryMessenger dart, String channel, String method, Map<String, Object> args) {
        // A one-element array lets the lambda store the reply.
        List<Object>[] reply = new List[1];
        dart.send(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, args)),
                envelope -> reply[0] = StandardMethodCodec.INSTANCE.decodeEnvelope(envelope));
        return reply[0];
    }

    @Test
    public void theTwoPluginsAnswerOnTheirChannelsAndLoganWritesAndUploadsTheLog() throws Exception {
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new UmengCommonSdkPlugin());
        engine.getPlugins().add(new FlutterLoganPlugin(app));
        BinaryMessenger dart = engine.getDartExecutor().getDartSide();

        Map<String, Object> event = new HashMap<>();
        event.put("event", "open_orders");
        event.put("properties", new HashMap<>(Map.of("from", "home")));
        // onEvent with an event name and a properties map is expected to answer [0, true].
        assertEquals(Arrays.asList(0, true), call(dart, "umeng_common_sdk", "onEvent", event));

        byte[][] uploaded = new byte[1][];
        // Port 0 lets the system pick a free port, which is read back when building the upload
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logan/upload", exchange -> {
            uploaded[0] = exchange.getRequestBody().readAllBytes();
            // -1 means an empty response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            assertEquals(Arrays.asList(0, true), call(dart, "flutter_logan", "init", new HashMap<>()));
            // A log of type 3; the final check expects the type and text, tab-separated, in the
            // uploaded data.
            call(dart, "flutter_logan", "log", new HashMap<>(Map.of("type", 3, "log", "下单成功 order=7")));
            // Flushed before the upload so the entry is part of what is sent.
            call(dart, "flutter_logan", "flush", new HashMap<>());
            Map<String, Object> upload = new HashMap<>();
            upload.put("serverUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/logan/upload");
            // Today's date, formatted yyyy-MM-dd with a fixed locale so the digits do not depend
            // on the device.
            upload.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
            upload.put("appId", "hjt");
            upload.put("unionId", "u1");
            upload.put("deviceId", "d1");
            List<Object>[] reply = new List[1];
            dart.send("flutter_logan", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("upload", upload)),
                    envelope -> reply[0] = StandardMethodCodec.INSTANCE.decodeEnvelope(envelope));
            // The upload reply may come later, so this polls every 10 ms for up to 500 tries,
            // about 5 seconds.
            for (int i = 0; i < 500 && reply[0] == null; i++) {
                Thread.sleep(10);
            }
            assertEquals(Arrays.asList(0, true), reply[0]);
            // The uploaded bytes are decoded as UTF-8 and must contain the log type and text,
            // tab-separated.
            assertTrue(new String(uploaded[0], "UTF-8").contains("\t3\t下单成功 order=7"));
        } finally {
            // The server stops in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
