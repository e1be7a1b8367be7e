// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): the sign-in entry points; the result comes from the
// sign-in Intent's answer, never from a fixed account.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public class AccountAuthManager {
    public static volatile AuthAccount signedIn;

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService(params);
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        if (data == null) {
            return Task.forException(new ApiException(2012, "sign-in cancelled"));
        }
        if (data.hasExtra("statusCode") || data.getStringExtra("authorizationCode") == null) {
            return Task.forException(new ApiException(data.getIntExtra("statusCode", 2012), "sign-in failed"));
        }
        AuthAccount account = new AuthAccount(data.getStringExtra("unionId"), data.getStringExtra("authorizationCode"));
        signedIn = account;
        return Task.forResult(account);
    }
}
