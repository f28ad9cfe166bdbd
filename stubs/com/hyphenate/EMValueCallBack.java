package com.hyphenate;

/** Stand-in for the chat SDK's (not served) callback of an asynchronous call that answers a value. */
public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
