// Stand-in for a carrier's one-tap sign-in SDK (not served): the answer to a token request.
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {
    void onGetTokenComplete(int requestCode, JSONObject result);
}
