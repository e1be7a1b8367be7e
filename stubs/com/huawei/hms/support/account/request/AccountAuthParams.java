// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): account sign-in parameters.
package com.huawei.hms.support.account.request;

import java.util.Collections;
import java.util.Set;

public class AccountAuthParams {
    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams(Collections.<String>emptySet());

    final Set<String> scopes;

    AccountAuthParams(Set<String> scopes) {
        this.scopes = scopes;
    }

    public Set<String> getScopes() {
        return scopes;
    }
}
