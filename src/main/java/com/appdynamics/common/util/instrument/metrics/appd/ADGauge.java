/*
 * Gauge that reports each current value directly to the shared reporter, with OBSERVATION
 * aggregation, CURRENT time rollup and INDIVIDUAL cluster rollup. It stores nothing locally. Every
 * update call produces exactly one report, and the gauge does no batching or deduplication of
 * repeated values.
 */
package com.appdynamics.common.util.instrument.metrics.appd;

import com.appdynamics.common.util.instrument.ADCustomMetric;
import com.appdynamics.common.util.instrument.ADMetric;
import com.appdynamics.common.util.instrument.ADMetricReporter;
import com.appdynamics.common.util.instrument.metrics.Gauge;
import com.appdynamics.sdk.ADAppAgent;

/**
 * Measures the instantaneous state of property of some object or system.
 */
public class ADGauge implements Gauge {
    private final ADMetric gauge;

    public ADGauge(String name) {
        this.gauge = createADMetric(name);
    }

    @Override
    public void update(long currentValue) {
        ADMetricReporter.INSTANCE.report(gauge, currentValue);
    }

    private ADMetric createADMetric(String name) {
        return ADCustomMetric
                .builder()
                .name(name)
                .aggregationType(ADAppAgent.MetricAggregatorType.OBSERVATION)
                .timeRollupType(ADAppAgent.MetricTimeRollupType.CURRENT)
                .clusterRollupType(ADAppAgent.MetricClusterRollupType.INDIVIDUAL)
                .build();
    }
}
