package com.appdynamics.common.util.configuration.property;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * A caller's own source of configuration, added to the builder under its name.
 */
public interface ConfigurationResolver {

  String getName();

  AbstractConfiguration getConfiguration();
}
