package com.appdynamics.common.util.concurrent;

import com.appdynamics.common.util.exception.Exceptions;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Static helpers only.
 */
public abstract class ConcurrencyHelper {

    private static final long STOP_WAIT_SECONDS = 5;

    private ConcurrencyHelper() {
    }

    /**
     * An interruption re-interrupts the thread and surfaces unchecked.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw Exceptions.rethrowAsRuntimeException(e);
        }
    }

    /**
     * Interrupts the running tasks and waits a few seconds for them to end. A null service is
     * nothing to stop.
     */
    public static void stop(ExecutorService executorService, Logger log) {
        if (executorService == null) {
            return;
        }
        List<Runnable> neverStarted = executorService.shutdownNow();
        if (!neverStarted.isEmpty()) {
            log.debug("[{}] tasks were never started", neverStarted.size());
        }
        try {
            if (!executorService.awaitTermination(STOP_WAIT_SECONDS, TimeUnit.SECONDS)) {
                log.warn("Executor service [{}] did not stop within [{}] seconds", executorService, STOP_WAIT_SECONDS);
            }
        } catch (InterruptedException e) {
            throw Exceptions.rethrowAsRuntimeException(e);
        }
    }
}
