package com.appdynamics.common.util.locks;

import java.util.concurrent.TimeUnit;

public interface InterProcessLock {

    /**
     * @return false when the time passed without getting the lock
     */
    boolean acquire(long time, TimeUnit unit) throws Exception;

    void release() throws Exception;
}
