/*
 * Checks InterProcessClusterLock.acquireAndExecute. It gets an InterProcessLock for the lock id
 * from a factory, acquires it with the timeout, runs the callable and releases the lock. The fake
 * lock writes every call into a shared list, so the test can assert the order acquire, call,
 * release. When acquire returns false or throws, the callable is not run and nothing is released.
 */
package com.appdynamics.common.util.locks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.appdynamics.common.util.datetime.TimeUnitConfiguration;
import com.appdynamics.common.util.exception.TransientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class InterProcessClusterLockTest {

    private static final TimeUnitConfiguration TIMEOUT = new TimeUnitConfiguration(2, TimeUnit.SECONDS);

    /**
     * Records the calls it gets; acquire answers with the given result or throws the given failure.
     */
    private static ClusterLock lockWhoseAcquire(Boolean acquired, Exception failure, List<String> calls) {
        // The factory receives the lock id, and the record shows the timeout split into its count
        // and unit, as in "acquire job 2 SECONDS".
        return new InterProcessClusterLock(lockId -> new InterProcessLock() {
            @Override
            public boolean acquire(long time, TimeUnit unit) throws Exception {
                calls.add("acquire " + lockId + " " + time + " " + unit);
                if (failure != null) {
                    throw failure;
                }
                // A null acquired is only passed together with a non-null failure, which throws
                // before the unboxing here.
                return acquired;
            }

            @Override
            public void release() {
                calls.add("release");
            }
        });
    }

    @Test
    public void runsTheCallableUnderTheLockAndReleasesIt() throws Exception {
        List<String> calls = new ArrayList<>();
        ClusterLock lock = lockWhoseAcquire(true, null, calls);

        Optional<String> result = lock.acquireAndExecute("job", TIMEOUT, () -> {
            calls.add("call");
            return "done";
        });
        assertEquals(Optional.of("done"), result);
        assertEquals("[acquire job 2 SECONDS, call, release]", calls.toString());

        calls.clear();
        // A null result comes back as an empty Optional, and the lock is still released.
        assertFalse(lock.acquireAndExecute("job", TIMEOUT, () -> null).isPresent());
        assertEquals("[acquire job 2 SECONDS, release]", calls.toString());

        calls.clear();
        IOException thrown = new IOException("boom");
        try {
            lock.acquireAndExecute("job", TIMEOUT, () -> {
                throw thrown;
            });
            fail();
        } catch (IOException e) {
            // The checked exception passes through as the same object, not wrapped.
            assertSame(thrown, e);
        }
        // The release runs even though the callable threw.
        assertEquals("[acquire job 2 SECONDS, release]", calls.toString());
    }

    @Test
    public void failsWithoutCallingWhenTheLockIsNotAcquired() throws Exception {
        List<String> calls = new ArrayList<>();
        try {
            lockWhoseAcquire(false, null, calls).acquireAndExecute("job", TIMEOUT, () -> calls.add("call"));
            fail();
        } catch (LockAcquisitionTimeoutException e) {
            // A false from acquire gives LockAcquisitionTimeoutException, whose message names the
            // id and the timeout in brackets.
            assertTrue(e.getMessage(), e.getMessage().contains("[job]") && e.getMessage().contains("[2 SECONDS]"));
        }

        IllegalStateException failure = new IllegalStateException("lock service down");
        try {
            lockWhoseAcquire(null, failure, calls).acquireAndExecute("job", TIMEOUT, () -> calls.add("call"));
            fail();
        } catch (TransientException e) {
            // An exception from acquire itself is wrapped in TransientException, with the original
            // as its cause.
            assertSame(failure, e.getCause());
        }
        // The list spans both failed calls, so it shows two acquires and neither a call nor a
        // release.
        assertEquals("neither called nor released", "[acquire job 2 SECONDS, acquire job 2 SECONDS]", calls.toString());
    }
}
