// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): the anonymous application id, made once per install,
// kept in the app's preferences and deleted by deleteAAID.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.entity.AAIDResult;
import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
    private final SharedPreferences prefs;

    private HmsInstanceId(Context context) {
        prefs = context.getSharedPreferences("hms_aaid", Context.MODE_PRIVATE);
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public synchronized Task<AAIDResult> getAAID() {
        String id = prefs.getString("aaid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("aaid", id).commit();
        }
        return Task.forResult(new AAIDResult(id));
    }

    public synchronized void deleteAAID() throws ApiException {
        if (!prefs.edit().remove("aaid").commit()) {
            throw new ApiException(907135000, "delete failed");
        }
    }
}
