// Stand-in for the phone maker's (Huawei HMS) token request result: its return code (0: the token is on its
// way to the app's PushReceiver.onToken).
package com.huawei.hms.support.api.push;

public class TokenResult {

    private final int retCode;

    public TokenResult(int retCode) {
        this.retCode = retCode;
    }

    public int getRetCode() {
        return retCode;
    }
}
