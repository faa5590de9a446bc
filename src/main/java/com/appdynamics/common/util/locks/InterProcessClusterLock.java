/*
 * Runs a task while holding a named inter-process lock obtained from the injected factory. The
 * lock is acquired with a bounded wait, and release is attempted in a finally block once the task
 * returns or throws. Acquisition errors surface as TransientException and a timeout as
 * LockAcquisitionTimeoutException. Release failures are only logged, so the task's result or
 * exception still reaches the caller.
 */
package com.appdynamics.common.util.locks;

import com.appdynamics.common.util.datetime.TimeUnitConfiguration;
import com.appdynamics.common.util.exception.TransientException;

import java.util.Optional;
import java.util.concurrent.Callable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class InterProcessClusterLock implements ClusterLock
{
    private static final Logger log = LoggerFactory.getLogger(InterProcessClusterLock.class);

    @NonNull
    private final InterProcessLockFactory lockFactory;

    @Override
    public <V> Optional<V> acquireAndExecute(String lockId, TimeUnitConfiguration timeout, Callable<V> callable)
        throws Exception
    {
        InterProcessLock lock = acquireLock(lockId, timeout);
        try {
            // A null result from the task becomes an empty Optional.
            return Optional.ofNullable(callable.call());
        } finally {
            try {
                lock.release();
            } catch (Exception e) {
                log.warn("Failed to release lock.", e);
            }
        }
    }

    private InterProcessLock acquireLock(String lockId, TimeUnitConfiguration timeout)
        throws LockAcquisitionTimeoutException
    {
        InterProcessLock lock = lockFactory.getLock(lockId);
        boolean lockAcquired;
        try {
            // For a timeout of 5 SECONDS, this waits at most five seconds and then returns false.
            lockAcquired = lock.acquire(timeout.getTime(), timeout.getTimeUnit());
        } catch (Exception e) {
            throw new TransientException(e);
        }
        // False means the wait ran out without the lock being granted.
        if (!lockAcquired) {
            throw new LockAcquisitionTimeoutException(lockId, timeout);
        }
        return lock;
    }
}
