/*
 * Hands out metrics by name, creating each on first request and caching it in one concurrent map
 * per kind so later calls get the same instance. The kinds are kept apart, so one name can be a
 * counter and a timer at once without clashing. Concurrent first requests for a name still yield
 * one shared instance.
 */
package com.appdynamics.common.util.instrument.registry;

import com.appdynamics.common.util.instrument.metrics.Counter;
import com.appdynamics.common.util.instrument.metrics.Gauge;
import com.appdynamics.common.util.instrument.metrics.Histogram;
import com.appdynamics.common.util.instrument.metrics.Meter;
import com.appdynamics.common.util.instrument.metrics.Timer;
import com.appdynamics.common.util.instrument.metrics.appd.ADCounter;
import com.appdynamics.common.util.instrument.metrics.appd.ADGauge;
import com.appdynamics.common.util.instrument.metrics.appd.ADHistogram;
import com.appdynamics.common.util.instrument.metrics.appd.ADMeter;
import com.appdynamics.common.util.instrument.metrics.appd.ADTimer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A registry whose metrics report to the AD agent. Each kind keeps one instance per name.
 */
public class ADMetricsRegistry implements MetricsRegistry {

    private final ConcurrentMap<String, Counter> counters = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Histogram> histograms = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Meter> meters = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Timer> timers = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Gauge> gauges = new ConcurrentHashMap<>();

    @Override
    public Counter counter(String name) {
        // computeIfAbsent runs the constructor at most once per name; a null name throws
        // NullPointerException from ConcurrentHashMap.
        return counters.computeIfAbsent(name, ADCounter::new);
    }

    @Override
    public Histogram histogram(String name) {
        // A histogram registered under a name is reused by every caller of that name.
        return histograms.computeIfAbsent(name, ADHistogram::new);
    }

    @Override
    public Meter meter(String name) {
        // A meter registered under a name is reused by every caller of that name.
        return meters.computeIfAbsent(name, ADMeter::new);
    }

    @Override
    public Timer timer(String name) {
        // A timer registered under a name is reused by every caller of that name.
        return timers.computeIfAbsent(name, ADTimer::new);
    }

    @Override
    public Gauge gauge(String name) {
        // The gauge is keyed by name alone, so repeated requests return the first one created.
        return gauges.computeIfAbsent(name, ADGauge::new);
    }
}
