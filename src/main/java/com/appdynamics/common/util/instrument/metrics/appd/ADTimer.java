package com.appdynamics.common.util.instrument.metrics.appd;

import com.appdynamics.common.util.instrument.metrics.Timer;
import com.appdynamics.common.util.instrument.metrics.TimerContext;
import com.codahale.metrics.Clock;

import java.util.concurrent.TimeUnit;

/**
 * Measurement of the total time taken for some event (such as a method execution).
 */
public class ADTimer implements Timer {
    private final Clock clock;
    /**
     * Timings are reported as a histogram, so the series are metricName|mean, |p75, |p95 and |p99,
     * in milliseconds.
     */
    private final ADHistogram histogram;

    public ADTimer(String metricName) {
        this(metricName, Clock.defaultClock());
    }

    /**
     * Constructs a timer with a user specified clock implementation.
     * For most cases, the default implementation is fine.
     * @param clock custom clock implementation
     */
    public ADTimer(String metricName, Clock clock) {
        this.clock = clock;
        this.histogram = new ADHistogram(metricName);
    }

    @Override
    public void record(long duration, TimeUnit unit) {
        // toMillis truncates: 1,999,999 ns becomes 1 ms, and anything under 1 ms reports as 0.
        final long ms = unit.toMillis(duration);
        record(ms);
    }

    private void record(long ms) {
        histogram.update(ms);
    }

    @Override
    public TimerContext time() {
        // Each call starts a new, independent stopwatch that shares this timer's clock.
        return new TimerContext(this, clock);
    }
}
