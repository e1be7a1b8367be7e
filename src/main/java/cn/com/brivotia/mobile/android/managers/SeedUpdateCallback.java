/*
 * Handles the server reply to a seed update request sent by SeedUpdateListener. The reply passes
 * through the inherited decodeFilter and is then applied as the seed for the owner's user and PIN.
 * A network failure becomes an IE1030 result for the caller's listener and a severe log entry.
 */
package cn.com.brivotia.mobile.android.managers;

import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.logging.Level;

import org.json.JSONObject;

class SeedUpdateCallback extends NetworkInterface.NetworkCallback<JSONObject> {
    final SeedUpdateListener owner;

    SeedUpdateCallback(SeedUpdateListener listener) {
        super();
        this.owner = listener;
    }

    @Override
    public void onSucceed(@NonNull JSONObject data) {
        data = decodeFilter(data);
        owner.listener.handleResult(owner.manager.imsTokenAction.applySeed(owner.userId, owner.pin, data));
    }

    @Override
    public void onFailed(@NonNull String msg) {
        Result result = new Result("IE1030", msg);
        owner.listener.handleResult(result);
        IMSSdk.mLogger.log(Level.SEVERE, "更新种子失败:" + msg);

    }
}
