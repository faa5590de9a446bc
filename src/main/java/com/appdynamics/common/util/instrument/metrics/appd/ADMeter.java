/*
 * Meter that reports each marked quantity straight to the shared reporter, with SUM aggregation,
 * AVERAGE time rollup and COLLECTIVE cluster rollup. It keeps no count or rate locally; any rate
 * comes from the agent's rollups of the reported quantities. Each mark call results in exactly one
 * report, with no batching.
 */
package com.appdynamics.common.util.instrument.metrics.appd;

import com.appdynamics.common.util.instrument.ADCustomMetric;
import com.appdynamics.common.util.instrument.ADMetric;
import com.appdynamics.common.util.instrument.ADMetricReporter;
import com.appdynamics.common.util.instrument.metrics.Meter;
import com.appdynamics.sdk.ADAppAgent;

/**
 * Measures Rate of some event over time (such as number of transactions per second).
 */
public class ADMeter implements Meter {
    private final ADMetric meter;

    public ADMeter(String name) {
        this.meter = createADMetric(name);
    }

    @Override
    public void mark(long quantity) {
        ADMetricReporter.INSTANCE.report(meter, quantity);
    }

    @Override
    public void mark() {
        // Records a single event as a quantity of 1.
        mark(1);
    }

    private ADMetric createADMetric (String name){
        return ADCustomMetric
            .builder()
            .name(name)
            .aggregationType(ADAppAgent.MetricAggregatorType.SUM)
            .timeRollupType(ADAppAgent.MetricTimeRollupType.AVERAGE)
            .clusterRollupType(ADAppAgent.MetricClusterRollupType.COLLECTIVE)
            .build();
    }
}
