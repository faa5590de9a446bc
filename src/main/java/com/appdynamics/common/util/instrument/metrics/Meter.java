package com.appdynamics.common.util.instrument.metrics;

import com.appdynamics.common.util.instrument.Metric;

/**
 * Measures Rate of some event over time (such as number of transactions per second).
 */
public interface Meter extends Metric {
    
    /**
     * Records quantity events at once; mark() means a quantity of 1.
     */
    void mark(long quantity);
    
    void mark();

}
