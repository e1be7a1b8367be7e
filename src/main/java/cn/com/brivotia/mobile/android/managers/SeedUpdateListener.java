/*
 * Runs after TokenManager.updateSeed has checked the PIN. On the success code 000000 it builds
 * seed request parameters and posts them to the seed update endpoint, and SeedUpdateCallback
 * finishes the work from the reply. Any other result, or a failure to build the parameters, goes
 * straight to the caller's listener.
 */
package cn.com.brivotia.mobile.android.managers;

import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;

import java.util.Map;

class SeedUpdateListener implements Result.ResultListener {
    final TokenManager manager;
    final String userId, pin;
    final Result.ResultListener listener;

    SeedUpdateListener(TokenManager manager, String userId, String pin, Result.ResultListener listener) {
        this.manager = manager;
        this.userId = userId;
        this.pin = pin;
        this.listener = listener;
    }

    @Override
    public void handleResult(Result result) {
        if (TextUtils.equals("000000", result.getResultID())) {
            Map<String, String> attParam = manager.imsTokenAction.getSeedRequestParams(this.userId, this.pin);
            if (attParam == null) {
                // Null parameters mean the token action could not build the request, so its own
                // getResult is reported and nothing is posted.
                this.listener.handleResult(manager.imsTokenAction.getResult());
                return;
            }

            IMSSdk.networkInterface.httpPost("/" + IMSSdk.APP_NAME + "/otp/updateOptKey.do", attParam,
                    new SeedUpdateCallback(this));
        } else {
            this.listener.handleResult(result);
        }
    }
}
