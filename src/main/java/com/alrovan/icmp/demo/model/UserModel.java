/*
 * A lazily created singleton that fetches one user's basic profile with a GET and passes the raw
 * response to the callback.
 */
package com.alrovan.icmp.demo.model;

import android.content.Context;

import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.JsonCallback;
import com.alrovan.icmp.demo.huanxinutil.MyAsyncHttp;

public class UserModel {
    private static final Object mLock = new Object();
    private static UserModel model = null;

    public static final UserModel get() {
        synchronized (mLock) {
            if (model == null) {
                model = new UserModel();
            }
        }
        return model;
    }

    public void baseinfo(Context context, String userId, JsonCallback callback) {
        // userId is joined to the query string exactly as given; for example, u7 gives ?userId=u7.
        String url = Constant.BASEURL + "/im/groups/members/info?userId=" + userId;
        MyAsyncHttp.get(context, url, 100, callback);
    }
}
