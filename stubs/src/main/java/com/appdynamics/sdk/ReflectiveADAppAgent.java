/*
 * Stand-in for the agent SDK (com.appdynamics.sdk): reaches the agent that instruments this JVM
 * through its entry class, found by reflection.
 */
package com.appdynamics.sdk;

import java.lang.reflect.Method;

public class ReflectiveADAppAgent implements ADAppAgent {

    static final String ENTRY_POINT_CLASS = "com.singularity.ee.agent.appagent.AgentEntryPoint";

    private final ErrorHandler errorHandler;
    private final Method reportMetric;

    /**
     * @throws AgentConnectionException when this JVM has no agent entry point
     */
    public ReflectiveADAppAgent(ErrorHandler errorHandler) throws AgentConnectionException {
        this.errorHandler = errorHandler;
        try {
            this.reportMetric = Class.forName(ENTRY_POINT_CLASS)
                .getMethod("reportMetric", String.class, long.class, String.class, String.class, String.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new AgentConnectionException("No agent entry point [" + ENTRY_POINT_CLASS + "]", e);
        }
    }

    /**
     * A failed report goes to the error handler.
     */
    @Override
    public void reportMetric(String name, long value, MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollupType,
                             MetricClusterRollupType clusterRollupType) {
        try {
            reportMetric.invoke(null, name, value, aggregatorType.name(), timeRollupType.name(), clusterRollupType.name());
        } catch (Exception e) {
            errorHandler.reportingFailed("Failed to report metric [" + name + "]", e);
        }
    }

    public interface ErrorHandler {

        void reportingFailed(String message, Throwable t);
    }

    public static class AgentConnectionException extends Exception {

        public AgentConnectionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
