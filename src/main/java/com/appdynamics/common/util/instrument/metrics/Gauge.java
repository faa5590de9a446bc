package com.appdynamics.common.util.instrument.metrics;

import com.appdynamics.common.util.instrument.Metric;

/**
 * Measures the instantaneous state of property of some object or system.
 */

public interface Gauge extends Metric {
    /**
     * The caller pushes the current value; nothing polls for it.
     */
    void update(long currentValue);

}
