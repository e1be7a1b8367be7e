/*
 * Runs the app's MainActivity under Robolectric beside local IMS, link, business and GM TLS
 * servers, and drives it from standard input one command a line. handle() maps each command either
 * to a message that Dart would send over the engine's Dart-side messenger, or to an event from the
 * host: permission answers, fingerprint, WeChat, push, in-app messages, installed packages. After
 * every command, pump() runs the main looper and prints what changed: the latest toast, new in-app
 * message events, the web view's newly loaded address, and each started activity. pump() also
 * records the last intent aimed at the app's own package and WeChat's request state. The "open"
 * and "wechat" commands use those later, so their effects depend on what earlier commands made the
 * app start. start() must run before handle(), and stop() shuts the servers in reverse order.
 */
package hostconsole;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.agconnect.appmessaging.AGConnectAppMessaging;
import com.huawei.agconnect.appmessaging.model.Action;
import com.huawei.agconnect.appmessaging.model.ActionType;
import com.huawei.agconnect.appmessaging.model.AppMessage;
import com.huawei.agconnect.appmessaging.model.MessageType;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.bouncycastle.asn1.x509.GeneralName;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import Class.Activity.MainActivity;
import Class.Base.HjtApplication;
import bizserver.BusinessServer;
import cn.com.brivotia.mobile.gm.tls.SSLContextImpl;
import cn.com.brivotia.mobile.gm.tls.crypto.KeyStore;
import imsserver.CertEndpoints;
import imsserver.ImsServer;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;
import linkservice.LinkService;
import tlcpserver.TlcpServer;

/**
 * The start: MainActivity under Robolectric, with the stand-in servers, and a console that plays Dart's part
 * (call, async) and the host's (Android and the other apps). One command a line, "quit" ends it; one line per thing
 * that happens.
 */
public class AppConsole {
    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    private ImsServer ims;
    private LinkService links;
    private BusinessServer business;
    private TlcpServer tlcp;
    private ActivityController<MainActivity> main;
    /**
     * The activity that click, type, back, view lookup and page printing act on; it is either the
     * main activity or the one made by "open".
     */
    private Activity shown;
    /**
     * The activity built by "open", or null while the main activity is on top; "finish" tears it
     * down and clears it.
     */
    private ActivityController<? extends Activity> opened;
    /**
     * The last started intent whose component is in the app's own package. "open" builds its
     * activity, and it stays null until pump() sees such an intent.
     */
    private Intent lastStarted;
    /** The state of the last SendAuth.Req the app sent to WeChat, which WeChat's answer echoes. */
    private String wechatState;
    /**
     * Number of toasts already reported, so pump() prints a toast only when the count has grown.
     */
    private int toasts;
    /**
     * Index of the next in-app message event to print; starting at the list's current size skips
     * events from before this console.
     */
    private int messageEvents = AGConnectAppMessaging.getInstance().events.size();
    /**
     * Last web view address printed; show() clears it so the next screen's page is printed even
     * when the address is the same.
     */
    private String pageLoaded;

    public AppConsole(PrintStream out) {
        this.out = out;
    }

    /**
     * Runs the Robolectric test below through JUnit, prints each failure's trace after "error",
     * and exits with 0 on success and 1 otherwise.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(failure -> System.err.println("error " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the console on standard input inside Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PostingWebView.class)
    public static class Run {
        @Test
        public void console() throws Exception {
            AppConsole console = new AppConsole(System.out);
            console.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // Reads until end of input or a line that is "quit" once trimmed; servers are stopped
            // after either.
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                console.handle(line);
            }
            console.stop();
        }
    }

    /** Robolectric's WebView, which also keeps what postUrl sent, so that the console can print it. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        byte[] posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Loading through the shadow keeps getLastLoadedUrl in step, so pump() prints the
            // address together with the posted body.
            loadUrl(url);
            posted = postData;
        }
    }

    public MainActivity mainActivity() {
        return main.get();
    }

    public void start() throws Exception {
        // Settings are "host:port" strings; a value without a colon fails at imsHost[1].
        String[] imsHost = HjtApplication.setting("IMS_SERVER_HOST").split(":");
        ims = new ImsServer(imsHost[0], Integer.parseInt(imsHost[1]), HjtApplication.setting("IMS_APP_ID"), HjtApplication.setting("IMS_APP_SECRET"));
        ims.start();
        String[] agcHost = HjtApplication.setting("AGC_SERVICE_HOST").split(":");
        links = new LinkService(agcHost[0], Integer.parseInt(agcHost[1]));
        links.start();
        // The business server and the TLCP server get port 0, and the port each one ends up with
        // is read back through port().
        business = new BusinessServer("127.0.0.1", 0, ims.certs);
        business.start();
        tlcp = new TlcpServer(0, serverContext(ims), false, "127.0.0.1", business.port());
        tlcp.start();
        out.println("servers ims " + HjtApplication.setting("IMS_SERVER_HOST") + " links " + HjtApplication.setting("AGC_SERVICE_HOST")
                + " business https://127.0.0.1:" + tlcp.port() + "/");
        // A detected sensor with one enrolled fingerprint makes fingerprint login look available
        // to the app.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        launch();
    }

    /** GM TLS sign and enc certificates for 127.0.0.1, issued by the IMS server's CA. */
    public static SSLContextImpl serverContext(ImsServer ims) throws Exception {
        SSLContextImpl context = new SSLContextImpl();
        KeyPair sign = CertEndpoints.sm2KeyPair();
        KeyPair enc = CertEndpoints.sm2KeyPair();
        GeneralName address = new GeneralName(GeneralName.iPAddress, "127.0.0.1");
        context.setSignStore(new KeyStore(ims.certs.issue("CN=127.0.0.1,OU=sign", sign.getPublic(), address), CertEndpoints.raw(sign)));
        context.setEncStore(new KeyStore(ims.certs.issue("CN=127.0.0.1,OU=enc", enc.getPublic(), address), CertEndpoints.raw(enc)));
        context.setTrustStore(new KeyStore(new X509Certificate[]{ims.certs.caCert}));
        return context;
    }

    public void stop() throws Exception {
        tlcp.stop();
        business.stop();
        links.stop();
        ims.stop();
    }

    /**
     * Builds MainActivity from a launcher intent and registers the Dart-side handler for the app's
     * event channel, which is why "restart" calls this again after a new engine exists.
     */
    private void launch() {
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class, start).setup();
        shown = main.get();
        new BasicMessageChannel<>(dart(), "dev.flutter.pigeon.PigeonHjtEventApi.receiveMessage", StandardMessageCodec.INSTANCE)
                .setMessageHandler((message, reply) -> {
                    // A message arriving as a list is unwrapped to its first element. For a map,
                    // only its "replyMap" entry is printed. Replying null completes the app's
                    // send.
                    Object event = message instanceof List ? ((List<?>) message).get(0) : message;
                    out.println("event " + json(event instanceof Map ? ((Map<?, ?>) event).get("replyMap") : event));
                    reply.reply(null);
                });
        out.println("shown " + MainActivity.class.getName());
        pump();
    }

    private BinaryMessenger dart() {
        // The Dart side of the executor: messages sent from it reach the app's Java handlers, and
        // handlers set on it receive what the app sends to Dart.
        return main.get().getFlutterEngine().getDartExecutor().getDartSide();
    }

    public void handle(String line) {
        // Splits the command from the rest at the first space; e.g. "type user_name a b" gives
        // command "type" and rest "user_name a b".
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        // Any failure, including a missing view or an unset intent, is printed as an "error" line.
        // The console carries on, and pump() still runs below.
        try {
            switch (words[0]) {
                case "call":
                    // Replies to synchronous calls are printed only when they carry an "error"
                    // key; async replies are always printed.
                    send("dev.flutter.pigeon.PigeonHjtApi.getMessage", rest, false);
                    break;
                case "async":
                    send("dev.flutter.pigeon.PigeonAsyncApi.getMessageAsync", rest, true);
                    break;
                case "open":
                    // Pausing main before the new activity is set up and stopping it afterwards
                    // follows the order Android uses when one activity starts another.
                    main.pause();
                    opened = Robolectric.buildActivity(Class.forName(lastStarted.getComponent().getClassName()).asSubclass(Activity.class), lastStarted).setup();
                    main.stop();
                    show(opened.get());
                    break;
                case "click":
                    view(rest).performClick();
                    break;
                case "type": {
                    String[] idAndText = rest.split(" ", 2);
                    ((TextView) view(idAndText[0])).setText(idAndText.length > 1 ? idAndText[1] : "");
                    break;
                }
                case "back": {
                    // A dialog or message window above the activity gets the back key as a down
                    // and up pair. The activity's own window goes through onBackPressed.
                    View top = windows().get(0);
                    if (top == shown.getWindow().getDecorView()) {
                        shown.onBackPressed();
                    } else {
                        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    }
                    break;
                }
                case "finger": {
                    ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
                    if (rest.equals("ok")) {
                        sensor.authenticationSucceeds();
                    } else if (rest.equals("fail")) {
                        sensor.authenticationFails();
                    } else {
                        // Any word other than ok or fail reports a lockout. The callback comes
                        // from the shadow's private static field, hence get(null), and is null if
                        // no authentication was requested.
                        java.lang.reflect.Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
                        pending.setAccessible(true);
                        ((FingerprintManager.AuthenticationCallback) pending.get(null))
                                .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "错误次数过多");
                    }
                    break;
                }
                case "finish": {
                    // The shadow is taken before finishing so the result code and data set by the
                    // activity can be read afterwards.
                    ShadowActivity done = Shadows.shadowOf(shown);
                    if (!shown.isFinishing()) {
                        shown.finish();
                    }
                    // With an opened activity, main is restarted before the result arrives and
                    // resumed after, as when returning to it. Without one, shown is main and its
                    // own result is delivered back to it.
                    if (opened != null) {
                        opened.pause();
                        main.restart();
                    }
                    Shadows.shadowOf(main.get()).receiveResult(shown.getIntent(), done.getResultCode(), done.getResultIntent());
                    if (opened != null) {
                        main.resume();
                        opened.stop().destroy();
                        opened = null;
                    }
                    shown = main.get();
                    out.println("shown " + MainActivity.class.getName());
                    break;
                }
                case "result": {
                    // Format: result <requestCode> <resultCode> [json extras]; e.g. "result 7 -1
                    // {"n":1}" calls onActivityResult(7, -1, data) with int extra n = 1.
                    String[] parts = rest.split(" ", 3);
                    Intent data = parts.length > 2 ? new Intent().putExtras(bundle(new JSONObject(parts[2]))) : null;
                    Shadows.shadowOf(main.get()).callOnActivityResult(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), data);
                    break;
                }
                case "grant": {
                    // Answered the way the system's permission screen answers, so that the activity can ask again.
                    String[] parts = rest.split(" ");
                    ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(main.get()).getLastRequestedPermission();
                    int[] results = new int[asked.requestedPermissions.length];
                    java.util.Arrays.fill(results, parts[1].equals("yes") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                    // The "@android:requestPermissions:" who string makes Activity treat the
                    // result as a permission answer and pass it on to onRequestPermissionsResult.
                    ReflectionHelpers.callInstanceMethod(Activity.class, main.get(), "dispatchActivityResult",
                            ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
                            ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(parts[0])),
                            ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                            ReflectionHelpers.ClassParameter.from(Intent.class, answer),
                            ReflectionHelpers.ClassParameter.from(String.class, "grant"));
                    break;
                }
                case "install": {
                    PackageInfo info = new PackageInfo();
                    info.packageName = rest;
                    info.versionName = "1.0";
                    info.applicationInfo = new ApplicationInfo();
                    info.applicationInfo.packageName = rest;
                    info.applicationInfo.metaData = new Bundle();
                    // WeChat declares the OpenSDK version it supports; this one opens customer-service chats.
                    info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000d00);
                    Shadows.shadowOf(app.getPackageManager()).installPackage(info);
                    // Makes a launcher query restricted to the package resolve to
                    // "<package>.Launcher", so that the app can find and launch it.
                    ResolveInfo launcher = new ResolveInfo();
                    launcher.activityInfo = new ActivityInfo();
                    launcher.activityInfo.packageName = rest;
                    launcher.activityInfo.name = rest + ".Launcher";
                    launcher.activityInfo.applicationInfo = info.applicationInfo;
                    Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(rest), launcher);
                    break;
                }
                case "wechat": {
                    // WeChat answering the app's last request: ok <code>, cancel, or error <errCode> [text].
                    String[] parts = rest.split(" ", 3);
                    SendAuth.Resp resp = new SendAuth.Resp();
                    // e.g. "error -4 denied" gives errCode -4 and errStr "denied", "ok abc" gives
                    // code "abc", and "cancel" gives the cancel code with no text.
                    resp.errCode = parts[0].equals("ok") ? BaseResp.ErrCode.ERR_OK
                            : parts[0].equals("cancel") ? BaseResp.ErrCode.ERR_USER_CANCEL : Integer.parseInt(parts[1]);
                    resp.code = parts[0].equals("ok") ? parts[1] : null;
                    resp.errStr = parts.length > 2 ? parts[2] : null;
                    // Echoes the state captured by pump() from the app's last auth request; it
                    // stays null if none has been seen.
                    resp.state = wechatState;
                    Bundle bundle = new Bundle();
                    resp.toBundle(bundle);
                    bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
                    MMessageActV2.Args args = new MMessageActV2.Args();
                    args.targetPkgName = app.getPackageName();
                    args.content = "weixin://sendresp";
                    args.bundle = bundle;
                    // The wrapper reports the WeChat package as the sender's, so the response goes
                    // out as if from WeChat.
                    MMessageActV2.send(new android.content.ContextWrapper(app) {
                        @Override
                        public String getPackageName() {
                            return "com.tencent.mm";
                        }
                    }, args);
                    // Taking the started intent here keeps pump() from printing it a second time.
                    Intent answer = Shadows.shadowOf(app).getNextStartedActivity();
                    out.println("started " + answer.getComponent().flattenToShortString());
                    // The entry activity is created and paused over the front activity, then
                    // destroyed once the front one resumes, leaving the response handled and the
                    // stack as it was.
                    ActivityController<? extends Activity> front = opened != null ? opened : main;
                    front.pause();
                    ActivityController<? extends Activity> entry = Robolectric.buildActivity(
                            Class.forName(answer.getComponent().getClassName()).asSubclass(Activity.class), answer).setup().pause();
                    front.resume();
                    entry.stop().destroy();
                    break;
                }
                case "push": {
                    // Umeng's push service: token <device token>, or tap {extras} for a tapped notification.
                    String[] parts = rest.split(" ", 2);
                    PushAgent push = PushAgent.getInstance(app);
                    if (parts[0].equals("token")) {
                        push.getRegisterCallback().onSuccess(parts[1]);
                    } else {
                        JSONObject message = new JSONObject().put("msg_id", "m" + System.currentTimeMillis()).put("display_type", "notification")
                                .put("body", new JSONObject().put("title", "").put("text", "").put("after_open", "go_app")).put("extra", new JSONObject(parts[1]));
                        UMessage tapped = new UMessage(message);
                        tapped.clickOrDismiss = true;
                        push.getNotificationClickHandler().handleMessage(app, tapped);
                    }
                    break;
                }
                case "method": {
                    // A Flutter plug-in's method channel, called as Dart calls it: <channel> <method> {arguments}.
                    String[] parts = rest.split(" ", 3);
                    Object arguments = parts.length > 2 ? value(new JSONObject(parts[2])) : null;
                    dart().send(parts[0], StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(parts[1], arguments)),
                            envelope -> out.println("reply " + (envelope == null ? "notImplemented" : json(StandardMethodCodec.INSTANCE.decodeEnvelope(envelope)))));
                    break;
                }
                case "message": {
                    // AGConnect delivering an in-app message: {"id", "type", "title", "body", "picture", "action", "content"}.
                    JSONObject message = new JSONObject(rest);
                    // The action is set only when "action" names an ActionType; absent title, body
                    // or picture are passed as null.
                    Action action = message.has("action") ? new Action(ActionType.valueOf(message.getString("action")), message.optString("content")) : null;
                    AGConnectAppMessaging.getInstance().display(new AppMessage(message.getLong("id"), MessageType.valueOf(message.getString("type")),
                            message.optString("title", null), message.optString("body", null), message.optString("picture", null), action));
                    break;
                }
                case "page": {
                    // The shown page moving to an address, through the page's own WebViewClient.
                    WebView page = (WebView) view("web_view");
                    // The page is loaded only when the client does not take the address over.
                    if (!Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, rest)) {
                        page.loadUrl(rest);
                    }
                    break;
                }
                case "file": {
                    // A file where Dart's download puts it (the app's files directory): file <name> [text].
                    String[] parts = rest.split(" ", 2);
                    // The file lands in the app's files directory, empty when no text follows the
                    // name.
                    File file = new File(app.getFilesDir(), parts[0]);
                    java.nio.file.Files.write(file.toPath(), (parts.length > 1 ? parts[1] : "").getBytes(StandardCharsets.UTF_8));
                    out.println("file " + file.getPath());
                    break;
                }
                case "sim":
                    Shadows.shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number(rest);
                    break;
                case "restart":
                    // The old activity is destroyed before launch() builds a new one and registers
                    // the event handler on the new engine.
                    main.pause().stop().destroy();
                    launch();
                    break;
                case "wait":
                    // Keeps running the looper in 10 ms steps for the given number of
                    // milliseconds, so that delayed work posted by the app gets to run.
                    for (long end = System.currentTimeMillis() + Long.parseLong(rest); System.currentTimeMillis() < end; ) {
                        pump();
                        Thread.sleep(10);
                    }
                    break;
                case "":
                    break;
                default:
                    out.println("error unknown command " + words[0]);
            }
        } catch (Throwable e) {
            out.println("error " + e);
        }
        pump();
    }

    private void send(String channel, String request, boolean printReply) throws Exception {
        // The JSON request becomes maps and lists that StandardMessageCodec can encode.
        new BasicMessageChannel<>(dart(), channel, StandardMessageCodec.INSTANCE).send(value(new JSONObject(request)), reply -> {
            if (printReply || (reply instanceof Map && ((Map<?, ?>) reply).containsKey("error"))) {
                out.println("reply " + json(reply));
            }
        });
    }

    private void show(Activity activity) {
        shown = activity;
        pageLoaded = null;
        out.println("shown " + activity.getClass().getName());
    }

    /** The shown activity's windows, top first: its dialogs and messages, then its own. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        // mViews holds every root view added to a window. A root counts as the shown activity's
        // when unwrapping its context reaches that activity. Inserting at index 0 puts the last
        // added window first, and the activity's own decor goes last.
        for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            android.content.Context owner = root.getContext();
            while (owner instanceof android.content.ContextWrapper && owner != shown) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (owner == shown && root != shown.getWindow().getDecorView() && root.isShown()) {
                roots.add(0, root);
            }
        }
        roots.add(shown.getWindow().getDecorView());
        return roots;
    }

    private View view(String idName) {
        // Looks the name up in the app's ids first, then in the platform's ids, such as those of
        // system dialog buttons. The search goes through windows top first, and a name found
        // nowhere gives null.
        int id = shown.getResources().getIdentifier(idName, "id", app.getPackageName());
        id = id != 0 ? id : shown.getResources().getIdentifier(idName, "id", "android");
        for (View window : windows()) {
            if (window.findViewById(id) != null) {
                return window.findViewById(id);
            }
        }
        return null;
    }

    /** Lets the main looper run, then reports the toasts shown and the activities started since. */
    public void pump() {
        // When several toasts appear in one pump, only the count and the latest text are reported.
        ShadowLooper.idleMainLooper();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        List<String> messages = AGConnectAppMessaging.getInstance().events;
        for (; messageEvents < messages.size(); messageEvents++) {
            out.println("message " + messages.get(messageEvents));
        }
        // Only the shown activity's web_view is watched; a change of its last loaded address
        // prints once, with any body kept by postUrl.
        View page = shown.findViewById(com.pengyang.retail.hjt_plus_flutter.R.id.web_view);
        if (page instanceof WebView && Shadows.shadowOf((WebView) page).getLastLoadedUrl() != null
                && !Shadows.shadowOf((WebView) page).getLastLoadedUrl().equals(pageLoaded)) {
            pageLoaded = Shadows.shadowOf((WebView) page).getLastLoadedUrl();
            Object shadow = Shadow.extract(page);
            byte[] posted = shadow instanceof PostingWebView ? ((PostingWebView) shadow).posted : null;
            out.println("loads " + pageLoaded + (posted == null ? "" : " post " + new String(posted, StandardCharsets.UTF_8)));
        }
        // Drains every started intent, printing its component, action, data and extras as strings,
        // with String[] extras shown element by element.
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            Map<String, Object> shownIntent = new HashMap<>();
            ComponentName component = started.getComponent();
            shownIntent.put("component", component == null ? null : component.flattenToShortString());
            shownIntent.put("action", started.getAction());
            shownIntent.put("data", started.getDataString());
            Map<String, Object> extras = new HashMap<>();
            if (started.getExtras() != null) {
                for (String key : started.getExtras().keySet()) {
                    Object extra = started.getExtras().get(key);
                    extras.put(key, extra instanceof String[] ? java.util.Arrays.toString((String[]) extra) : String.valueOf(extra));
                }
            }
            shownIntent.put("extras", extras);
            // Keeps WeChat's request state so that a later "wechat" command can echo it back.
            if (started.hasExtra("_wxapi_sendauth_req_state")) {
                wechatState = started.getStringExtra("_wxapi_sendauth_req_state");
            }
            out.println("started " + json(shownIntent));
            // Only intents aimed at the app's own package become the target of "open".
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                lastStarted = started;
            }
        }
    }

    /**
     * Prints "null" for anything JSONObject.wrap cannot convert.
     */
    private static String json(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? "null" : wrapped.toString();
    }

    /**
     * Converts parsed JSON into plain maps and lists, with JSON null becoming Java null; e.g.
     * {"a":[1,null]} becomes {a=[1, null]}.
     */
    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<Object, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(value(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /**
     * Integers are stored as ints and every other value as its string form; e.g.
     * {"code":3,"ok":true} gives int code 3 and string ok "true".
     */
    private static Bundle bundle(JSONObject json) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
