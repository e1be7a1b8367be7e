// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): the App Messaging settings of the app.
package com.huawei.agconnect.appmessaging.internal;

import com.huawei.agconnect.appmessaging.Location;

public class AppMessagingConfig {
    private static final AppMessagingConfig INSTANCE = new AppMessagingConfig();
    private final Location location = Location.BOTTOM;

    public static AppMessagingConfig getInstance() {
        return INSTANCE;
    }

    public Location getLocation() {
        return location;
    }
}
