package com.fenvozo.messenger.listener;

/**
 * Result of a background job: the value, or an error code and message.
 */
public interface WorkResultListener<T> {
    public void onResult(T result);
    public void onFail(int errorCode, String errorMsg);
}
