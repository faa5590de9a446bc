/*
 * Describes a custom agent metric as a name plus three rollup settings, with no setters once
 * built. Outside this package, instances come from the nested builder. Its build() passes the
 * builder's current fields to the package-private constructor. That constructor throws a
 * NullPointerException for any unset field, so an incomplete builder fails at build() and not
 * later when a value is reported.
 */
package com.appdynamics.common.util.instrument;

import com.appdynamics.sdk.ADAppAgent;

import lombok.NonNull;

public class ADCustomMetric implements ADMetric {
    @NonNull private String name;
    @NonNull private ADAppAgent.MetricAggregatorType aggregationType;
    @NonNull private ADAppAgent.MetricTimeRollupType timeRollupType;
    @NonNull private ADAppAgent.MetricClusterRollupType clusterRollupType;

    ADCustomMetric(@NonNull String name, @NonNull ADAppAgent.MetricAggregatorType aggregationType,
            @NonNull ADAppAgent.MetricTimeRollupType timeRollupType,
            @NonNull ADAppAgent.MetricClusterRollupType clusterRollupType) {
        // Checks run in declared order, so the exception names the first missing field: a builder
        // with only name set fails with "aggregationType".
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (aggregationType == null) {
            throw new NullPointerException("aggregationType");
        }
        if (timeRollupType == null) {
            throw new NullPointerException("timeRollupType");
        }
        if (clusterRollupType == null) {
            throw new NullPointerException("clusterRollupType");
        }
        this.name = name;
        this.aggregationType = aggregationType;
        this.timeRollupType = timeRollupType;
        this.clusterRollupType = clusterRollupType;
    }

    public static ADCustomMetricBuilder builder() {
        return new ADCustomMetricBuilder();
    }

    @NonNull
    @Override
    public String name() {
        return name;
    }

    @NonNull
    @Override
    public ADAppAgent.MetricAggregatorType aggregationType(){
        return aggregationType;
    }

    @NonNull
    @Override
    public ADAppAgent.MetricTimeRollupType timeRollupType(){
        return timeRollupType;
    }

    @NonNull
    @Override
    public ADAppAgent.MetricClusterRollupType clusterRollupType(){
        return clusterRollupType;
    }

    /**
     * Does no validation itself. Setters may be called in any order or repeatedly, and the last
     * value wins. Each build() call creates a new metric from the current values.
     */
    public static class ADCustomMetricBuilder {
        private String name;
        private ADAppAgent.MetricAggregatorType aggregationType;
        private ADAppAgent.MetricTimeRollupType timeRollupType;
        private ADAppAgent.MetricClusterRollupType clusterRollupType;

        ADCustomMetricBuilder() {}

        public ADCustomMetricBuilder name(String name) {
            this.name = name;
            return this;
        }

        public ADCustomMetricBuilder aggregationType(ADAppAgent.MetricAggregatorType aggregationType) {
            this.aggregationType = aggregationType;
            return this;
        }

        public ADCustomMetricBuilder timeRollupType(ADAppAgent.MetricTimeRollupType timeRollupType) {
            this.timeRollupType = timeRollupType;
            return this;
        }

        public ADCustomMetricBuilder clusterRollupType(ADAppAgent.MetricClusterRollupType clusterRollupType) {
            this.clusterRollupType = clusterRollupType;
            return this;
        }

        public ADCustomMetric build() {
            return new ADCustomMetric(name, aggregationType, timeRollupType, clusterRollupType);
        }

        @Override
        public String toString() {
            // Unset fields print as "null", which shows which value a failing build() call was
            // missing.
            return "ADCustomMetric.ADCustomMetricBuilder(name=" + this.name + ", aggregationType=" + this.aggregationType + ", timeRollupType=" + this.timeRollupType + ", clusterRollupType=" + this.clusterRollupType + ")";
        }
    }
}
