/*
 * Single shared reporter that forwards metric values to the agent. When the enum constant is
 * initialised, it picks either a reflection-backed agent or a NullADAppAgent. The agent field is
 * final and set once, so the choice is never revisited for the life of the class.
 */
package com.appdynamics.common.util.instrument;

import com.appdynamics.sdk.ADAppAgent;
import com.appdynamics.sdk.NullADAppAgent;
import com.appdynamics.sdk.ReflectiveADAppAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ADMetricReporter {
    INSTANCE;

    /**
     * Must stay above agent: instance fields initialise in textual order, and createAppAgent uses
     * log, which would still be null if the lines were swapped.
     */
    private final Logger log = LoggerFactory.getLogger(ADMetricReporter.class);
    private final ADAppAgent agent = createAppAgent();

    private ADAppAgent createAppAgent() {
        try {
            // Only checks that the agent entry class can be loaded; any exception here falls back
            // to NullADAppAgent.
            Class.forName("com.singularity.ee.agent.appagent.AgentEntryPoint");
        } catch (Exception ex) {
            log.warn("AgentEntryPoint class is not found. Reporting will be disabled");
            return new NullADAppAgent();
        }
        try {
            log.info("Retrying to enable reporting using the AD agent");
            return new ReflectiveADAppAgent(new ReflectiveADAppAgent.ErrorHandler() {
                @Override
                public void reportingFailed(String message, Throwable t) {
                    // Reporting failures raised by the reflective agent reach this handler and are
                    // logged only at debug level.
                    log.debug(message, t);
                }
            });
        } catch (ReflectiveADAppAgent.AgentConnectionException e) {
            log.warn("JVM is not instrumented with the AD Agent. Reporting will be disabled");
            return new NullADAppAgent();
        }
    }

    public void report(ADMetric metric, long value) {
        agent.reportMetric(metric.name(), value, metric.aggregationType(), metric.timeRollupType(), metric.clusterRollupType());
    }
}
