/*
 * Stand-in for the agent that instruments a JVM, another program: its entry class records and
 * logs each reported metric, so that a report can be seen and checked.
 */
package com.singularity.ee.agent.appagent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgentEntryPoint {

    private static final Logger log = LoggerFactory.getLogger(AgentEntryPoint.class);

    private static final List<Metric> REPORTED_METRICS = new CopyOnWriteArrayList<>();

    private AgentEntryPoint() {
    }

    public static void reportMetric(String name, long value, String aggregatorType, String timeRollupType,
                                    String clusterRollupType) {
        Metric metric = new Metric(name, value, aggregatorType, timeRollupType, clusterRollupType);
        REPORTED_METRICS.add(metric);
        log.info("Agent received metric {}", metric);
    }

    /**
     * Every metric reported so far, oldest first.
     */
    public static List<Metric> getReportedMetrics() {
        return Collections.unmodifiableList(REPORTED_METRICS);
    }

    public static final class Metric {
        public final String name;
        public final long value;
        public final String aggregatorType;
        public final String timeRollupType;
        public final String clusterRollupType;

        Metric(String name, long value, String aggregatorType, String timeRollupType, String clusterRollupType) {
            this.name = name;
            this.value = value;
            this.aggregatorType = aggregatorType;
            this.timeRollupType = timeRollupType;
            this.clusterRollupType = clusterRollupType;
        }

        @Override
        public String toString() {
            return "[" + name + "] = [" + value + "] " + aggregatorType + "/" + timeRollupType + "/" + clusterRollupType;
        }
    }
}
