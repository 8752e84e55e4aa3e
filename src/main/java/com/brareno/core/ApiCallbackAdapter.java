/*
 * Callback of one platform server call, built by PPCore.request. Both outcomes are posted to the
 * main thread.
 */
package com.brareno.core;

/**
 * Callback of one platform server call, answered on the main thread. Both methods do nothing by
 * default, so a caller overrides only what it needs.
 */
public class ApiCallbackAdapter<T> {
    public void onSuccess(T result) {
    }

    public void onError(Throwable throwable) {
    }
}
