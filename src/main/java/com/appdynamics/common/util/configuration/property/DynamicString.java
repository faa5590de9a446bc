/*
 * String-typed view of a property. The cast in get() always holds, because the only constructor
 * accepts a DynamicStringProperty.
 */
package com.appdynamics.common.util.configuration.property;

import com.netflix.config.DynamicStringProperty;

public class DynamicString extends DynamicProperty<String> {

  DynamicString(DynamicStringProperty dynamicProperty) {
    super(dynamicProperty);
  }

  @Override
  public String get() {
    return ((DynamicStringProperty) dynamicProperty).get();
  }

  /**
   * Builds the property directly, so the blank-name check in ConfigurationProperties does not run.
   */
  public static DynamicString getDynamicString(String propertyName, String defaultValue) {
    return new DynamicString(new DynamicStringProperty(propertyName, defaultValue));
  }
}
