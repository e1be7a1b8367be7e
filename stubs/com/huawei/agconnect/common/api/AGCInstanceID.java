// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): the AGConnect instance id, the same id as the AAID.
package com.huawei.agconnect.common.api;

import android.content.Context;

import com.huawei.hms.aaid.HmsInstanceId;

public class AGCInstanceID {
    private final Context context;

    private AGCInstanceID(Context context) {
        this.context = context;
    }

    public static AGCInstanceID getInstance(Context context) {
        return new AGCInstanceID(context);
    }

    public String getId() {
        return HmsInstanceId.getInstance(context).getAAID().getResult().getId();
    }
}
