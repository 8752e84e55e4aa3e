package com.brareno.core.model;

/**
 * Error codes of the server's receipt verification, as reported in result_code.
 */
public enum PayErrorCode {
    API_ERR_PAY_WRONG_MEMBER("5201"),
    /**
     * Reuses ErrorCode.API_ERR_PAY_VERIFY's code, so both report the same result_code.
     */
    API_ERR_PAY_VERIFY(ErrorCode.API_ERR_PAY_VERIFY.code);

    public final String code;

    PayErrorCode(String code) {
        this.code = code;
    }
}
