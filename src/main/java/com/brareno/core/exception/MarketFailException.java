/*
 * Carries one ErrorCode. The constant's name becomes the message and its code becomes resultCode,
 * for example API_ERR_PAY_USER_CANCEL with "5001".
 */
package com.brareno.core.exception;

import com.brareno.core.model.ErrorCode;

/**
 * A failure of the store's purchase flow, carrying the SDK's error code.
 */
public class MarketFailException extends Exception {
    public final String resultCode;

    public MarketFailException(ErrorCode errorCode) {
        super(errorCode.name());
        this.resultCode = errorCode.code;
    }
}
