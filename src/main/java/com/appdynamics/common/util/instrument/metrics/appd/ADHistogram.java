/*
 * Adds each value to a local exponentially decaying reservoir and, on every update, pushes four
 * metrics named from the base name with the suffixes "|mean", "|p75", "|p95" and "|p99".
 * Percentiles come from a snapshot cached for ten seconds after it is taken, so reported
 * percentiles can lag the newest values within that window. The mean metric receives the raw value
 * itself and depends on the agent's AVERAGE rollups to average it.
 */
package com.appdynamics.common.util.instrument.metrics.appd;

import com.appdynamics.common.util.instrument.ADCustomMetric;
import com.appdynamics.common.util.instrument.ADMetric;
import com.appdynamics.common.util.instrument.ADMetricReporter;
import com.appdynamics.common.util.instrument.metrics.Histogram;
import com.appdynamics.sdk.ADAppAgent;
import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Snapshot;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

/**
 * Measures the distribution of values in a stream of data.
 * Update the histogram distribution with new value.
 *
 * This implementation push mean, 75th, 95th and 99th percentiles only
 */
public class ADHistogram implements Histogram {
    /**
     * Appended to the base name, so "db.query" yields "db.query|mean" and the other three metrics
     * in the same way.
     */
    private final static String MEAN = "|mean";
    private final static String P75 = "|p75";
    private final static String P95 = "|p95";
    private final static String P99 = "|p99";
    private final String name;
    private final ADMetric p75;
    private final ADMetric p95;
    private final ADMetric p99;
    private final ADMetric mean;

    /**
     * Written fully qualified because the unqualified name Histogram refers to this package's own
     * interface.
     */
    private final com.codahale.metrics.Histogram histogram;
    private final LoadingCache<String, Snapshot> cache;
    private final ADMetricReporter ADreporter;

    public ADHistogram(String metricName) {
        this.name = metricName;
        this.mean = createADMetric(name + MEAN);
        this.p75 = createADMetric(name + P75);
        this.p95 = createADMetric(name + P95);
        this.p99 = createADMetric(name + P99);
        this.cache = createSnapshotCache();
        this.ADreporter = ADMetricReporter.INSTANCE;
        this.histogram = new com.codahale.metrics.Histogram(new ExponentiallyDecayingReservoir());
    }

    @Override
    public void update(long value) {
        histogram.update(value);
        // The cache holds a single entry under name. With a write at t=0s, updates at t=5s reuse
        // that snapshot, and the first update after t=10s takes a fresh one that includes the
        // value just added.
        Snapshot snapshot = cache.getUnchecked(name);
        // Math.round turns the snapshot's double percentiles into the long that report expects, so
        // 12.5 is sent as 13.
        ADreporter.report(p75, Math.round(snapshot.get75thPercentile()));
        ADreporter.report(p95, Math.round(snapshot.get95thPercentile()));
        ADreporter.report(p99, Math.round(snapshot.get99thPercentile()));
        ADreporter.report(mean, value);
    }

    private ADMetric createADMetric(String name) {
        return ADCustomMetric
            .builder()
                .name(name)
                .aggregationType(ADAppAgent.MetricAggregatorType.AVERAGE)
                .timeRollupType(ADAppAgent.MetricTimeRollupType.AVERAGE)
                .clusterRollupType(ADAppAgent.MetricClusterRollupType.INDIVIDUAL)
                .build();
    }

    private LoadingCache<String, Snapshot> createSnapshotCache() {
        return CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.SECONDS).build(new CacheLoader<String, Snapshot>() {
                @Override
                public Snapshot load(String key) throws Exception {
                    // Ignores the key and always snapshots this instance's reservoir.
                    return histogram.getSnapshot();
                }
            });
    }
}
