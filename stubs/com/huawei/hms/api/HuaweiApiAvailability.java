// Stand-in for the phone maker's (Huawei HMS) service check: the stand-in service needs no update or install,
// so no connection error is one the user can resolve, and there is no resolution page to show.
package com.huawei.hms.api;

import android.app.Activity;

public class HuaweiApiAvailability {

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public boolean isUserResolvableError(int errorCode) {
        // Always false in this stub; in HMS, errors that an update or install would fix count as
        // resolvable.
        return false;
    }

    public void resolveError(Activity activity, int errorCode, int requestCode) {
    }
}
