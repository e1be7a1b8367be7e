/*
 * Shared helper for the IMS tests: reads server host, app id and secret from the app manifest's
 * meta-data, starts a server at that host, initializes the SDK and signs up users. await turns the
 * SDK's listener callbacks into a plain return value by running the Robolectric main looper until
 * a result arrives.
 */
package cn.com.brivotia.mobile.android;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import cn.com.brivotia.mobile.android.result.Result;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.Consumer;

import imsserver.ImsServer;

/** Starts the stand-in IMS server where the app's settings point, and waits for SDK results. */
public final class ImsTestSupport {
    public final Context context = RuntimeEnvironment.getApplication();
    public final String host;
    public final String appId;
    public final String secret;

    public ImsTestSupport() throws Exception {
        // The manifest meta-data must hold IMS_SERVER_HOST, IMS_APP_ID and IMS_APP_SECRET.
        Bundle settings = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        host = settings.getString("IMS_SERVER_HOST");
        appId = settings.getString("IMS_APP_ID");
        secret = settings.getString("IMS_APP_SECRET");
    }

    public ImsServer startServer() throws Exception {
        String[] hostPort = host.split(":");
        ImsServer server = new ImsServer(hostPort[0], Integer.parseInt(hostPort[1]), appId, secret);
        server.start();
        return server;
    }

    /** Runs a call that answers a ResultListener, letting the main looper run until it answers. */
    public static Result await(Consumer<Result.ResultListener> call) throws InterruptedException {
        // A one-element array holds the result because the lambda can't assign a local; each round
        // idles the main looper so results posted to it are delivered, for at most 1000 rounds of
        // 10 ms.
        Result[] result = new Result[1];
        call.accept(r -> result[0] = r);
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("no result", result[0]);
        return result[0];
    }

    /** A user added and signed up on this device through the SDK. */
    public void signUp(ImsServer server, String name) throws Exception {
        cn.com.brivotia.mobile.android.managers.UserManager users = new cn.com.brivotia.mobile.android.managers.UserManager(context);
        // The sign-up code is read from the server's outbox after newUser.
        await(l -> users.newUser(name, "测试", "13800000000", "", 2, 1, l));
        await(l -> users.signUp(name, server.outbox.get(name), l));
    }

    public Result initialize() throws InterruptedException {
        return await(l -> IMSSdk.initialization(context, host, "", appId, secret, l));
    }
}
