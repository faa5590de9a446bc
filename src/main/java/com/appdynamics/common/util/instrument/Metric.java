package com.appdynamics.common.util.instrument;

/**
 * Common interface for all the metrics
 */
public interface Metric {
}
