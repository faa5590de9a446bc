/*
 * Everything the agent needs to report one metric value: its name and three rollup settings.
 */
package com.appdynamics.common.util.instrument;

import com.appdynamics.sdk.ADAppAgent;

public interface ADMetric {
    String name();

    ADAppAgent.MetricAggregatorType aggregationType();

    ADAppAgent.MetricTimeRollupType timeRollupType();

    ADAppAgent.MetricClusterRollupType clusterRollupType();
}
