// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): the AGConnect instance of the app. Initialising it
// starts the App Messaging host, which follows the activities' lifecycle.
package com.huawei.agconnect;

import android.app.Application;
import android.content.Context;

import com.huawei.agconnect.appmessaging.AGConnectAppMessaging;

public class AGConnectInstance {
    private static AGConnectInstance instance;
    private final Context context;

    private AGConnectInstance(Context context) {
        this.context = context;
    }

    public static synchronized AGConnectInstance getInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new AGConnectInstance(context.getApplicationContext());
            AGConnectAppMessaging.getInstance().attach((Application) context.getApplicationContext());
        }
    }

    public Context getContext() {
        return context;
    }
}
