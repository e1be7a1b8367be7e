/*
 * Drives the AGConnect and HMS client classes under Robolectric against local servers. App links
 * are built, shortened through a local LinkService and resolved from an opened activity. Sign-in
 * results are parsed from intents, and the AAID is checked to persist until it is deleted. In-app
 * messages are shown, dismissed in each way and reported. Each test starts from a freshly
 * initialized AGConnect instance. Async results are awaited by polling, with the main looper
 * pumped whenever views or events are involved.
 */
package com.huawei.agconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.agconnect.applinking.AGConnectAppLinking;
import com.huawei.agconnect.applinking.AppLinking;
import com.huawei.agconnect.applinking.ResolvedLinkData;
import com.huawei.agconnect.applinking.ShortAppLinking;
import com.huawei.agconnect.appmessaging.AGConnectAppMessaging;
import com.huawei.agconnect.appmessaging.display.DisplayErrorRecorder;
import com.huawei.agconnect.appmessaging.display.DisplayManager;
import com.huawei.agconnect.appmessaging.display.MessageButton;
import com.huawei.agconnect.appmessaging.display.inflater.MessageInflater;
import com.huawei.agconnect.appmessaging.model.Action;
import com.huawei.agconnect.appmessaging.model.ActionType;
import com.huawei.agconnect.appmessaging.model.AppMessage;
import com.huawei.agconnect.appmessaging.model.MessageType;
import com.huawei.agconnect.common.network.AccessNetworkManager;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

import linkservice.LinkService;

@RunWith(RobolectricTestRunner.class)
public class HuaweiServicesTest {
    /**
     * The messaging singleton; its events list collects one string for each display, click,
     * dismiss or error and is cleared before each test.
     */
    private final AGConnectAppMessaging host = AGConnectAppMessaging.getInstance();

    @Before
    public void startAgConnect() throws Exception {
        // The static instance field is reset by reflection, so initialize builds a fresh instance
        // for each test instead of reusing one from an earlier test.
        java.lang.reflect.Field instance = AGConnectInstance.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AGConnectInstance.initialize(RuntimeEnvironment.getApplication());
        AccessNetworkManager.getInstance().setAccessNetwork(true);
        host.events.clear();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), then fails if the task is still
     * incomplete. It returns the task itself, so either its result or its exception can be read.
     */
    private static <T> Task<T> await(Task<T> task) throws InterruptedException {
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            Thread.sleep(10);
        }
        assertTrue(task.isComplete());
        return task;
    }

    @Test
    public void longAndShortLinksCarryTheDeepLinkAndResolveThroughTheLinkService() throws Exception {
        // The service binds a fixed local port, 18182, so that port must be free.
        LinkService service = new LinkService("127.0.0.1", 18182);
        service.start();
        try {
            Uri deepLink = Uri.parse("https://app.example/invite?code=7");
            Uri longLink = new AppLinking.Builder().setUriPrefix("https://links.example").setDeepLink(deepLink)
                    .setAndroidLinkInfo(new AppLinking.AndroidLinkInfo.Builder().build())
                    .setSocialCardInfo(AppLinking.SocialCardInfo.newBuilder().setTitle("示例应用").setImageUrl("https://example.com/1.png")
                            .setDescription("Description").build())
                    .setPreviewType(AppLinking.LinkingPreviewType.AppInfo).buildAppLinking().getUri();
            // The long link carries the deep link, the social card title and the description as
            // the deeplink, st and sd query parameters.
            assertEquals(deepLink.toString(), longLink.getQueryParameter("deeplink"));
            assertEquals("示例应用", longLink.getQueryParameter("st"));
            assertEquals("Description", longLink.getQueryParameter("sd"));

            Task<ShortAppLinking> shortLink = await(AppLinking.newBuilder().setLongLink(longLink).buildShortAppLinking());
            Uri shortUrl = shortLink.getResult().getShortUrl();
            // Shortening goes through the local service, and the short URL keeps the URI prefix.
            assertTrue(shortUrl.toString().startsWith("https://links.example/"));

            // An activity opened with a VIEW intent on the short URL is what getAppLinking
            // resolves back to the deep link.
            Activity opened = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, shortUrl)).setup().get();
            ResolvedLinkData resolved = await(AGConnectAppLinking.getInstance().getAppLinking(opened)).getResult();
            assertEquals(deepLink, resolved.getDeepLink());
            // Resolving the same activity a second time counts as a repeat open, so the service
            // sees one first open and one repeat.
            await(AGConnectAppLinking.getInstance().getAppLinking(opened));
            assertEquals(1, service.firstOpens.get());
            assertEquals(1, service.repeatOpens.get());
        } finally {
            service.stop();
        }
        // With the service stopped, shortening must fail. The lambda stores the exception in an
        // array because it cannot assign a local variable.
        Exception[] failure = new Exception[1];
        await(AppLinking.newBuilder().setLongLink(Uri.parse("https://links.example?deeplink=x")).buildShortAppLinking()
                .addOnFailureListener(e -> failure[0] = e));
        assertNotNull(failure[0]);
    }

    @Test
    public void signInResultsAreParsedAndCancellingNeedsASignIn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountAuthService service = AccountAuthManager.getService(activity,
                new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setProfile().setAuthorizationCode().createParams());
        // The sign-in intent targets the hwid package, and cancelling authorization fails while no
        // account has signed in.
        assertEquals("com.huawei.hwid", service.getSignInIntent().getPackage());
        assertFalse(service.cancelAuthorization().isSuccessful());

        // A statusCode extra makes parsing fail with an ApiException carrying that code. The
        // unionId and authorizationCode extras instead give an account holding those values.
        Task<AuthAccount> failed = AccountAuthManager.parseAuthResultFromIntent(new Intent().putExtra("statusCode", 2012));
        assertEquals(2012, ((ApiException) failed.getException()).getStatusCode());
        Task<AuthAccount> ok = AccountAuthManager.parseAuthResultFromIntent(new Intent().putExtra("unionId", "U-1").putExtra("authorizationCode", "CODE-9"));
        assertEquals("U-1", ok.getResult().getUnionId());
        assertEquals("CODE-9", ok.getResult().getAuthorizationCode());
        // After a successful parse, cancelling authorization succeeds.
        assertTrue(service.cancelAuthorization().isSuccessful());
    }

    @Test
    public void theAaidStaysUntilDeleted() throws Exception {
        HmsInstanceId ids = HmsInstanceId.getInstance(RuntimeEnvironment.getApplication());
        // The id stays the same across getInstance calls and changes only after deleteAAID.
        String id = ids.getAAID().getResult().getId();
        assertEquals(id, HmsInstanceId.getInstance(RuntimeEnvironment.getApplication()).getAAID().getResult().getId());
        ids.deleteAAID();
        assertNotEquals(id, ids.getAAID().getResult().getId());
    }

    /**
     * Reads DisplayManager's private currentInflater and pumps the main looper up to 300 times, 10
     * ms apart, until an inflater exists and its root view is shown. It then asserts that the view
     * is shown and returns the inflater.
     */
    private static MessageInflater shown() throws Exception {
        java.lang.reflect.Field current = DisplayManager.class.getDeclaredField("currentInflater");
        current.setAccessible(true);
        for (int i = 0; i < 300 && (current.get(DisplayManager.getInstance()) == null
                || !((MessageInflater) current.get(DisplayManager.getInstance())).getRootView().isShown()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        MessageInflater inflater = (MessageInflater) current.get(DisplayManager.getInstance());
        assertTrue(inflater.getRootView().isShown());
        return inflater;
    }

    /**
     * Uses the same polling as shown, keyed on an exact event string; the failure message lists
     * every recorded event.
     */
    private void waitForEvent(String event) throws InterruptedException {
        for (int i = 0; i < 300 && !host.events.contains(event); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(host.events + " lacks " + event, host.events.contains(event));
    }

    @Test
    public void inAppMessagesShowReportClicksAndDismissalsAndRecordPicturesThatFail() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG is served at /pic.png by a local server bound to port 0, which gives a
        // free port.
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pictures.createContext("/pic.png", exchange -> {
            // The exact body length is sent before the bytes are written.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        pictures.start();
        String picture = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/pic.png";
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            // A banner with a redirect action. Clicking its first button must log the click with
            // its type and URL, dismiss the banner with CLICK and start an activity on that URL.
            host.display(new AppMessage(1, MessageType.BANNER, "新活动", "点击查看", null, new Action(ActionType.REDIRECT, "https://app.example/a")));
            List<MessageButton> buttons = shown().getButtons();
            buttons.get(0).getView().performClick();
            waitForEvent("dismiss 1 CLICK");
            assertTrue(host.events.contains("click 1 REDIRECT https://app.example/a"));
            assertEquals(Uri.parse("https://app.example/a"), Shadows.shadowOf(activity).getNextStartedActivity().getData());

            host.display(new AppMessage(2, MessageType.CARD, "卡片", "内容", picture, new Action(ActionType.SHARE, "分享文字")));
            View card = shown().getRootView();
            long now = SystemClock.uptimeMillis();
            // An ACTION_OUTSIDE touch on the card dismisses it with CLICK_OUTSIDE.
            card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
            waitForEvent("dismiss 2 CLICK_OUTSIDE");

            host.display(new AppMessage(3, MessageType.PICTURE, null, null, picture, null));
            // Releasing the back key on a picture message dismisses it with BACK_BUTTON.
            shown().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            waitForEvent("dismiss 3 BACK_BUTTON");

            host.display(new AppMessage(4, MessageType.BANNER, "横幅", "自动消失", null, null));
            shown();
            // Advances the main looper's clock by 16 seconds, so the banner's timed dismissal,
            // logged as AUTO, runs without waiting in real time.
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS);
            waitForEvent("display 4");
            waitForEvent("dismiss 4 AUTO");

            // No handler serves missing.png, so the server answers 404. The failed picture is
            // logged as an error and recorded against message 5.
            host.display(new AppMessage(5, MessageType.PICTURE, null, null, picture.replace("pic.png", "missing.png"), null));
            waitForEvent("error 5");
            assertTrue(DisplayErrorRecorder.getInstance().hasFailed(5));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            pictures.stop(0);
        }
    }
}
