package com.appdynamics.common.util.exception;

/**
 * A failure that may not happen again when the operation is retried.
 */
public class TransientException extends RuntimeException {

    public TransientException(Throwable cause) {
        super(cause);
    }
}
