// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): the signed-in account, as HMS Core's sign-in returned it.
package com.huawei.hms.support.account.result;

public class AuthAccount {
    private final String unionId;
    private final String authorizationCode;

    public AuthAccount(String unionId, String authorizationCode) {
        this.unionId = unionId;
        this.authorizationCode = authorizationCode;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }
}
