/*
 * Each constant pairs a name with a string code. MarketFailException carries the code into
 * result_code, and the name into the message.
 */
package com.brareno.core.model;

/**
 * The SDK's error codes, as reported in result_code.
 */
public enum ErrorCode {
    API_ERR_UNKNOWN("9999"),
    API_ERR_SHOW_DIAG_FAIL("9001"),
    API_ERR_DUPLICATED_ASYNCPROCESS("9002"),
    API_ERR_PAY_USER_CANCEL("5001"),
    API_ERR_PAY_VERIFY("5002"),
    API_ERR_PAY_NEED_VERIFY("5003"),
    API_ERR_USING_NONCONSUMABLE("5004"),
    API_ERR_PAY_GOOGLE_NOT_SUPPORTED("5101"),
    API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED("5102"),
    API_ERR_PAY_GOOGLE_DEVELOPER("5103"),
    API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED("5104"),
    API_ERR_PAY_GOOGLE_ERROR("5105"),
    API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE("5106"),
    API_ERR_PAY_GOOGLE_UNKNOWN("5199");

    public final String code;

    ErrorCode(String code) {
        this.code = code;
    }
}
