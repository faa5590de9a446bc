/*
 * Presents system properties and environment variables as one read-only Commons Configuration
 * source, resolving each key through SystemPropertyResolver.
 */
package com.appdynamics.common.util.configuration.property.provider;

import com.appdynamics.common.util.var.SystemPropertyResolver;
import com.google.common.collect.Iterators;

import java.util.Iterator;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * Read-only: a key's value is the system property of that name, else the environment variable.
 */
public class SystemVariableConfiguration extends AbstractConfiguration {

  @Override
  protected void addPropertyDirect(String key, Object value) {
    throw new UnsupportedOperationException("System variables are read-only");
  }

  @Override
  public boolean isEmpty() {
    // True only when the JVM has no system properties and the process has no environment
    // variables.
    return !getKeys().hasNext();
  }

  @Override
  public boolean containsKey(String key) {
    // A key counts as present exactly when the resolver finds a non-null value for it.
    return getProperty(key) != null;
  }

  @Override
  public Object getProperty(String key) {
    return SystemPropertyResolver.INSTANCE.resolve(key);
  }

  @Override
  public Iterator<String> getKeys() {
    // System property names come first, then environment names; a name defined in both appears
    // twice.
    return Iterators.concat(System.getProperties().stringPropertyNames().iterator(), System.getenv().keySet().iterator());
  }
}
