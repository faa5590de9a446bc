/*
 * Presents the application's properties file as a read-only Commons Configuration source, going to
 * ConfigurationHelper on every call for key lookup, listing and value resolution.
 */
package com.appdynamics.common.util.configuration.property.provider;

import com.appdynamics.common.util.configuration.ConfigurationHelper;

import java.util.Iterator;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * Read-only: the keys of the application's properties file, found by {@link ConfigurationHelper},
 * with their ${...} variables resolved.
 */
public class FileIncludeConfiguration extends AbstractConfiguration {

  @Override
  protected void addPropertyDirect(String key, Object value) {
    // AbstractConfiguration routes setProperty and addProperty here, so any write fails.
    throw new UnsupportedOperationException("Included properties are read-only");
  }

  @Override
  public boolean isEmpty() {
    return ConfigurationHelper.getProperties().isEmpty();
  }

  @Override
  public boolean containsKey(String key) {
    return ConfigurationHelper.getProperties().containsKey(key);
  }

  @Override
  public Object getProperty(String key) {
    // Absent keys return null without calling resolveProperty; present keys return their value
    // with variables resolved.
    return containsKey(key) ? ConfigurationHelper.resolveProperty(key, null) : null;
  }

  @Override
  public Iterator<String> getKeys() {
    // stringPropertyNames lists only entries whose key and value are both strings.
    return ConfigurationHelper.getProperties().stringPropertyNames().iterator();
  }
}
