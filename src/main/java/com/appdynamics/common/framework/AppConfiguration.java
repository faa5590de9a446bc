/*
 * Holds the YAML-bound application configuration; the logging block defaults to a
 * DefaultLoggingFactory, so it is optional in the file but must validate.
 */
package com.appdynamics.common.framework;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.logging.DefaultLoggingFactory;
import io.dropwizard.logging.LoggingFactory;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * The application's configuration as read from YAML.
 */
public class AppConfiguration {

    /**
     * Valid cascades bean validation into the logging factory, while NotNull rejects an explicit
     * null.
     */
    @Valid
    @NotNull
    @JsonProperty("logging")
    private LoggingFactory logging = new DefaultLoggingFactory();

    public LoggingFactory getLoggingFactory() {
        return logging;
    }
}
