// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): resolves the link an activity was opened with. The open
// is reported to the link service with the tree's LinkUsageRequest (first open once per install,
// repeat open after), and the service answers with the deep link.
package com.huawei.agconnect.applinking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.agconnect.applinking.usage.LinkUsageRequest;
import com.huawei.hmf.tasks.Task;

import java.util.UUID;

public class AGConnectAppLinking {
    private static final AGConnectAppLinking INSTANCE = new AGConnectAppLinking();

    public static AGConnectAppLinking getInstance() {
        return INSTANCE;
    }

    public Task<ResolvedLinkData> getAppLinking(final Activity activity) {
        final Task<ResolvedLinkData> task = new Task<>();
        final Uri link = activity.getIntent() == null ? null : activity.getIntent().getData();
        if (link == null) {
            task.setResult(null);
            return task;
        }
        final SharedPreferences prefs = activity.getSharedPreferences("agc_applinking", Context.MODE_PRIVATE);
        new Thread(() -> {
            try {
                boolean first = !prefs.getBoolean("opened", false);
                LinkUsageRequest request = new LinkUsageRequest(first);
                request.setClickId(UUID.randomUUID().toString());
                request.setShortOrLongUrl(link.toString());
                request.setFirstOpenSource(first ? "appLinking" : null);
                JsonObject reply = JsonParser.parseString(request.send()).getAsJsonObject();
                prefs.edit().putBoolean("opened", true).commit();
                task.setResult(new ResolvedLinkData(Uri.parse(reply.get("deepLink").getAsString())));
            } catch (Exception e) {
                task.setException(e);
            }
        }, "app-linking").start();
        return task;
    }
}
