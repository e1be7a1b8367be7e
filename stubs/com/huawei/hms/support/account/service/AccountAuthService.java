// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): the sign-in service. Its sign-in Intent goes to HMS Core
// (another app, action com.huawei.hms.account.signIn), which answers with the extras unionId and
// authorizationCode, or statusCode on failure; cancelling works only after a sign-in.
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;

public class AccountAuthService {
    private final AccountAuthParams params;

    public AccountAuthService(AccountAuthParams params) {
        this.params = params;
    }

    public Intent getSignInIntent() {
        return new Intent("com.huawei.hms.account.signIn").setPackage("com.huawei.hwid")
                .putExtra("scopes", params.getScopes().toArray(new String[0]));
    }

    public Task<Void> cancelAuthorization() {
        if (AccountAuthManager.signedIn == null) {
            return Task.forException(new ApiException(2002, "not signed in"));
        }
        AccountAuthManager.signedIn = null;
        return Task.forResult(null);
    }
}
