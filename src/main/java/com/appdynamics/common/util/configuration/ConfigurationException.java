/*
 * An unchecked failure for bad configuration, built either from a message or by wrapping a cause.
 */
package com.appdynamics.common.util.configuration;

/**
 * Invalid or missing configuration.
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
