/*
 * Loads an optional properties file whose path comes from a JVM system property, and resolves one
 * named property through a variable-resolver chain. resolveProperty calls getProperties, which
 * rereads the file on every call, then takes the key's value or the default. It puts that value in
 * a one-entry map resolver and resolves the placeholder "${name}" through the Variables chain plus
 * that resolver.
 */
package com.appdynamics.common.util.configuration;

import com.appdynamics.common.util.var.ChainedVariableResolver;
import com.appdynamics.common.util.var.MapBasedVariableResolver;
import com.appdynamics.common.util.var.Variables;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigurationHelper {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationHelper.class);

    /**
     * Name of the property key that can be used to specify the full path of the properties file to use
     */
    public static final String PROP_APP_PROP_FILE_PATH = "ad.prop.file.path";

    private ConfigurationHelper() {
    }

    /**
     * Attempts to find the configuration file and parse it as a set of properties.
     */
    public static Properties getProperties() {
        String variableValuesPath = getPropertiesFileLocation();
        final Properties variableValues;
        // An unset path is not an error: callers get empty Properties, so every lookup falls back
        // to its default.
        if (variableValuesPath == null) {
            variableValues = new Properties();
            log.warn("No properties file is available under the key [{}]", PROP_APP_PROP_FILE_PATH);
        } else {
            // Try to load the properties file
            final File variableValuesFile = new File(variableValuesPath);
            // A path that is set but points nowhere fails fast with IllegalArgumentException,
            // before any read.
            Preconditions.checkArgument(variableValuesFile.exists(), "The properties file that is supposed to be located at [" + variableValuesFile.getAbsolutePath() + "] does not exist");
            variableValues = new Properties();
            try (FileInputStream fis = new FileInputStream(variableValuesFile)) {
                variableValues.load(fis);
            } catch (IOException e) {
                // Guava rethrows the IOException wrapped in an unchecked exception, so the return
                // below is reached only after a successful load.
                Throwables.propagate(e);
            }
            log.debug("Properties file [{}] will be used to resolve variables", variableValuesFile.getAbsolutePath());
        }

        return variableValues;
    }

    public static String resolveProperty(String propertyName, String defaultValue) {
        // For propertyName "db.host" this builds "${db.host}", the placeholder the resolver chain
        // substitutes.
        final String configProperty = "${"+propertyName+"}";

        Properties properties = ConfigurationHelper.getProperties();

        final String valueFromProperties = properties.getProperty(propertyName, defaultValue);
        Map<String, String> mapAsProperties = Collections.singletonMap(propertyName, valueFromProperties);
        ChainedVariableResolver resolver = Variables.newResolverChainPlusCustomResolver(new MapBasedVariableResolver(mapAsProperties));

        return Variables.resolve(configProperty, resolver);
    }

    public static String getPropertiesFileLocation() {
        // Returns null when the system property is unset, which selects the empty-Properties
        // branch above.
        return System.getProperty(PROP_APP_PROP_FILE_PATH);
    }
}
