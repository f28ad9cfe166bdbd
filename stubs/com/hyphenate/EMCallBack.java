package com.hyphenate;

/** Stand-in for the chat SDK's (not served) result callback of an asynchronous call. */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
