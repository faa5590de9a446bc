/*
 * Counter that sends every increment straight to the shared reporter as a custom metric, with SUM
 * aggregation, SUM time rollup and COLLECTIVE cluster rollup. It keeps no running total of its
 * own; the agent sums the reported deltas. A decrement is therefore a negative value passed to
 * inc(long).
 */
package com.appdynamics.common.util.instrument.metrics.appd;

import com.appdynamics.common.util.instrument.ADCustomMetric;
import com.appdynamics.common.util.instrument.ADMetric;
import com.appdynamics.common.util.instrument.ADMetricReporter;
import com.appdynamics.common.util.instrument.metrics.Counter;
import com.appdynamics.sdk.ADAppAgent;

/**
 * This is just a counter; it can only be incremented or decremented, it cannot be reset to zero.
 */
public class ADCounter implements Counter {
    private final ADMetric counter;

    public ADCounter (String name) {
        this.counter = createADMetric(name);
    }

    @Override
    public void inc(long num) {
        ADMetricReporter.INSTANCE.report(counter, num);
    }

    @Override
    public void inc() {
        // Reports a delta of exactly 1.
        inc(1);
    }

    private ADMetric createADMetric (String name) {
        return ADCustomMetric
            .builder()
            .name(name)
            .aggregationType(ADAppAgent.MetricAggregatorType.SUM)
            .timeRollupType(ADAppAgent.MetricTimeRollupType.SUM)
            .clusterRollupType(ADAppAgent.MetricClusterRollupType.COLLECTIVE)
            .build();
    }
}
