/*
 * Holds the non-zero code of a server answer. JSONManager turns this code into a string for
 * result_code.
 */
package com.brareno.core.exception;

/**
 * The platform server refused a request, with its own code and message.
 */
public class RequestFailException extends Exception {
    public final int code;

    public RequestFailException(int code, String message) {
        super(message);
        this.code = code;
    }
}
