/*
 * Maps Firebase Auth error names to the SDK's result_code strings.
 */
package com.brareno.ui.activity.firebase;

/**
 * Firebase Auth error names that the SDK reports, each with its result_code.
 */
public enum FirebaseErrorCode {
    ERROR_USER_NOT_FOUND("3001"),
    ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL("3002"),
    ERROR_CREDENTIAL_ALREADY_IN_USE("3003"),
    ERROR_INTERNAL_ERROR("3004"),
    ERROR_NO_SUCH_PROVIDER("3005"),
    ERROR_SINGLE_LINK_USER("3006");

    public final String code;

    FirebaseErrorCode(String code) {
        this.code = code;
    }

    /** The code of the error named name, null for a name not listed here. */
    public static String getErrorCode(String name) {
        // Linear scan of the six names. The match is exact and case-sensitive.
        for (FirebaseErrorCode errorCode : values()) {
            if (errorCode.name().equals(name)) {
                return errorCode.code;
            }
        }
        return null;
    }
}
