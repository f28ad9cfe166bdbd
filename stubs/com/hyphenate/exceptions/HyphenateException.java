package com.hyphenate.exceptions;

/** Stand-in for the chat SDK's (not served) checked exception, with an {@link com.hyphenate.EMError} code. */
public class HyphenateException extends Exception {
    private final int errorCode;

    public HyphenateException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
