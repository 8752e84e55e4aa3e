/*
 * PPCore wraps a SocketTimeoutException in this class. The cause's text becomes its message.
 */
package com.brareno.core.exception;

/**
 * The platform server gave no answer in time.
 */
public class TimeoutException extends Exception {
    public TimeoutException(Throwable cause) {
        super(cause);
    }
}
