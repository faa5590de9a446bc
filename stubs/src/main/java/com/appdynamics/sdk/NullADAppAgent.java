/*
 * Stand-in for the agent SDK (com.appdynamics.sdk): the agent used when none is present.
 */
package com.appdynamics.sdk;

/**
 * Reports go nowhere.
 */
public class NullADAppAgent implements ADAppAgent {

    @Override
    public void reportMetric(String name, long value, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType,
                             MetricClusterRollupType clusterRollupType) {
    }
}
