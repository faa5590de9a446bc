package com.appdynamics.common.util.instrument.registry;

import com.appdynamics.common.util.instrument.metrics.Counter;
import com.appdynamics.common.util.instrument.metrics.Gauge;
import com.appdynamics.common.util.instrument.metrics.Histogram;
import com.appdynamics.common.util.instrument.metrics.Meter;
import com.appdynamics.common.util.instrument.metrics.Timer;

/**
 * A central repository of metrics.
 */
public interface MetricsRegistry {

    /**
     * Gets or creates a counter in the registry identified by the given name.
     *
     * @param name  name of the counter
     * @return counter to track values increasing and decreasing.
     */
    Counter counter(String name);

    /**
     * Gets or creates a histogram in the registry identified by the given name.
     *
     * @param name  name of the histogram
     * @return histogram to track the distribution of values.
     */
    Histogram histogram(String name);

    /**
     * Gets or creates a meter in the registry identified by the given name.
     *
     * @param name  name of the meter
     * @return meter to track rates.
     */
    Meter meter(String name);

    /**
     * Returns a timer for how long it takes to do something.
     *
     * @param name the name of the timer
     * @return the timer
     */
    Timer timer(String name);

    /**
     * Gets or creates a gauge in the registry identified by the given name.
     *
     * @param name  name of the gauge
     * @return gauge to track values that increase and decrease. e.g. current number of threads running.
     */
    Gauge gauge(String name);
}
