package com.appdynamics.common.util.instrument.metrics;

import com.appdynamics.common.util.instrument.Metric;

/**
 * This is just a counter; it can only be incremented or decremented, it cannot be reset to zero.
 */

public interface Counter extends Metric {
    
    /**
     * There is no decrement method, so a negative num is the only way to lower the count.
     */
    void inc(long num);

    void inc();
}
