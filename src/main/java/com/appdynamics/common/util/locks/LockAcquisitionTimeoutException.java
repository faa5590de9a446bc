/*
 * Checked exception reporting that the lock with the given id was not obtained within the
 * configured timeout.
 */
package com.appdynamics.common.util.locks;

import com.appdynamics.common.util.datetime.TimeUnitConfiguration;

public class LockAcquisitionTimeoutException extends Exception {

    public LockAcquisitionTimeoutException(String lockId, TimeUnitConfiguration timeout) {
        super("Could not acquire lock [" + lockId + "] within [" + timeout + "]");
    }
}
