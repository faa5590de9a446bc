/*
 * Collects the repeated key=value command-line options and turns them into a Properties object by
 * joining them one per line and parsing that text with Properties.load.
 */
package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.util.Args4jHelper;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.kohsuke.args4j.Option;

/**
 * Common options for the override of system properties in a subprocess
 *
 */
public class SystemPropertiesOptions {

    @Option(name = AppConstants.JVM_SYS_PROPERTY_PREFIX, aliases = "--system-property", required = false, metaVar = Args4jHelper.MetaVars.KEY_VALUE, usage = "Key=Value pairs, where both Key and Value are strings")
    private List<String> systemProperties;

    public Properties toProperties() {
        Properties properties = new Properties();
        // If no such option was given, the list stays null and an empty Properties is returned.
        if (systemProperties != null) {
            // Each option becomes one properties-file line, so "a=1" and "b=2" give a=1 and b=2. A
            // repeated key keeps its last value, and load's separator rules also accept "k:v".
            StringBuilder sb = new StringBuilder();
            for (String systemProperty : systemProperties) {
                sb.append(systemProperty).append("\n");
            }
            try (StringReader stringReader = new StringReader(sb.toString())) {
                properties.load(stringReader);
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }
        return properties;
    }

    public List<String> getSystemProperties() {
        return this.systemProperties;
    }

    public void setSystemProperties(final List<String> systemProperties) {
        this.systemProperties = systemProperties;
    }

    @Override
    public String toString() {
        return "SystemPropertiesOptions(systemProperties=" + this.getSystemProperties() + ")";
    }
}
