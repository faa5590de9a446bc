/*
 * Stand-in for the agent SDK (com.appdynamics.sdk), which no registry serves: only what the
 * library calls, reporting custom metrics to the agent.
 */
package com.appdynamics.sdk;

public interface ADAppAgent {

    enum MetricAggregatorType {
        AVERAGE, SUM, OBSERVATION
    }

    enum MetricTimeRollupType {
        AVERAGE, SUM, CURRENT
    }

    enum MetricClusterRollupType {
        INDIVIDUAL, COLLECTIVE
    }

    void reportMetric(String name, long value, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType,
                      MetricClusterRollupType clusterRollupType);
}
