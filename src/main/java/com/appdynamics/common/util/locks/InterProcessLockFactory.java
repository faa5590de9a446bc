package com.appdynamics.common.util.locks;

/**
 * Handed in by the library's caller.
 */
public interface InterProcessLockFactory {

    InterProcessLock getLock(String lockId);
}
