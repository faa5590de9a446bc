package com.appdynamics.common.util.instrument.metrics;

import com.appdynamics.common.util.instrument.Metric;

import java.util.concurrent.TimeUnit;

/**
 * Measurement of the total time taken for some event (such as a method execution).
 */

public interface Timer extends Metric {
    
    /**
     * Any unit is accepted; implementations convert it as they need.
     */
    void record(final long duration, final TimeUnit unit);
    
    TimerContext time();

}
