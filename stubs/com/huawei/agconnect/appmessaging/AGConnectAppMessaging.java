// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): the App Messaging host. It registers its display
// module (AppMessagingDisplayImpl) and forwards the activity lifecycle to it, as the real host does;
// display() hands a message to the display, and what the display reports lands in events
// ("display <id>", "click <id> <action>", "dismiss <id> <type>", "error <id>").
package com.huawei.agconnect.appmessaging;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.huawei.agconnect.appmessaging.display.AppMessagingDisplayImpl;
import com.huawei.agconnect.appmessaging.model.Action;
import com.huawei.agconnect.appmessaging.model.AppMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AGConnectAppMessaging {
    private static final AGConnectAppMessaging INSTANCE = new AGConnectAppMessaging();

    private final AGConnectAppMessagingDisplay display = AppMessagingDisplayImpl.getInstance();
    private final boolean displayEnable = true;
    private volatile String forceFetch;
    public final List<String> events = new CopyOnWriteArrayList<>();

    private final AGConnectAppMessagingCallback callback = new AGConnectAppMessagingCallback() {
        @Override
        public void onMessageDisplay(AppMessage message) {
            events.add("display " + message.getId());
        }

        @Override
        public void onMessageClick(AppMessage message, Action action) {
            events.add("click " + message.getId() + " " + action.getActionType() + " " + action.getContent());
        }

        @Override
        public void onMessageDismiss(AppMessage message, DismissType dismissType) {
            events.add("dismiss " + message.getId() + " " + dismissType);
        }

        @Override
        public void onMessageError(AppMessage message) {
            events.add("error " + message.getId());
        }
    };

    public static AGConnectAppMessaging getInstance() {
        return INSTANCE;
    }

    public void attach(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                AppMessagingDisplayImpl.getInstance().onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                AppMessagingDisplayImpl.getInstance().onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                AppMessagingDisplayImpl.getInstance().onActivityDestroyed(activity);
            }
        });
    }

    /**
     * Always true here; the real host also lets setDisplayEnable(false) turn display off.
     */
    public boolean isDisplayEnable() {
        return displayEnable;
    }

    /** Messages of this trigger event are fetched again at the next start. */
    public void setForceFetch(String eventId) {
        // Here the id is only stored and nothing reads it, so no fetch ever follows.
        forceFetch = eventId;
    }

    public void display(AppMessage message) {
        display.displayMessage(message, callback);
    }
}
