/*
 * Receives the JSON message strings that JSONManager builds.
 */
package com.brareno.core;

/**
 * Callback that receives the SDK's JSON messages.
 */
public interface PPCallback {
    void onSuccess(String value);

    void onError(String errmsg);
}
