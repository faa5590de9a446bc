/*
 * Implements the metrics registry with no state: each lookup ignores the name and returns one
 * shared do-nothing instance of the requested metric kind. The five instances are created once as
 * static fields, and all their recording methods discard their arguments.
 */
package com.appdynamics.common.util.instrument.registry;

import com.appdynamics.common.util.instrument.metrics.Counter;
import com.appdynamics.common.util.instrument.metrics.Gauge;
import com.appdynamics.common.util.instrument.metrics.Histogram;
import com.appdynamics.common.util.instrument.metrics.Meter;
import com.appdynamics.common.util.instrument.metrics.Timer;
import com.appdynamics.common.util.instrument.metrics.TimerContext;
import com.codahale.metrics.Clock;

import java.util.concurrent.TimeUnit;

/**
 * A registry which doesn't make measurements or record values.
 */
public class NoOpMetricsRegistry implements MetricsRegistry {

    /**
     * Histogram and Gauge can be written as lambdas, so each has one abstract method; the lambda
     * drops the value.
     */
    private static final Histogram histogram     = value -> {};
    private static final Gauge gauge             = value -> {};
    /**
     * Meter and Counter each need both overloads overridden, so anonymous classes are used instead
     * of lambdas.
     */
    private static final Meter meter             = new Meter() {
                                                     @Override public void mark(long value) {}

                                                     @Override public void mark() {}
                                                 };
    private static final Counter counter         = new Counter() {
                                                     @Override public void inc(long delta) {}

                                                     @Override public void inc() {}
                                                 };
    private static final Timer timer             = new Timer() {
                                                     @Override public void record(long duration, TimeUnit timeUnit) {}

                                                     @Override
                                                     public TimerContext time() {
                                                         // time() still builds a TimerContext around this
                                                         // timer and the default clock, so callers get a
                                                         // usable context; record above drops any duration.
                                                         return new TimerContext(this, Clock.defaultClock());
                                                     }
                                                 };

    /**
     * Each accessor ignores the name, including null, and returns the same shared instance on
     * every call.
     */
    @Override
    public Counter counter(final String name) {
        return counter;
    }

    @Override
    public Histogram histogram(final String name) {
        return histogram;
    }

    @Override
    public Meter meter(final String name) {
        return meter;
    }

    @Override
    public Timer timer(final String name) {
        return timer;
    }

    @Override
    public Gauge gauge(final String name) {
        return gauge;
    }
}
