package com.appdynamics.common.util.locks;

import com.appdynamics.common.util.datetime.TimeUnitConfiguration;

import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Runs a callable while holding a lock shared by every process of the cluster.
 */
public interface ClusterLock {

    <V> Optional<V> acquireAndExecute(String lockId, TimeUnitConfiguration timeout, Callable<V> callable) throws Exception;
}
