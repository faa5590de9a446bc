package com.appdynamics.common.util.exception;

/**
 * Static helpers only.
 */
public abstract class Exceptions {

    private Exceptions() {
    }

    /**
     * Callers throw the result. A RuntimeException is returned as it is, anything else is wrapped.
     * An InterruptedException re-interrupts the current thread first.
     */
    public static RuntimeException rethrowAsRuntimeException(Throwable t) {
        if (t instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t);
    }
}
