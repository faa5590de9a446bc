package com.appdynamics.common.util.instrument.metrics;

import com.appdynamics.common.util.instrument.Metric;

/**
 * Measures the distribution of values in a stream of data.
 * Update the histogram distribution with new value.
 */
public interface Histogram extends Metric {

    /**
     * Adds one sample to the distribution.
     */
    void update(long value);

}
