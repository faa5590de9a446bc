/*
 * Exposes a boolean Archaius property through the DynamicProperty base, reading its current value
 * on each get.
 */
package com.appdynamics.common.util.configuration.property;

import com.netflix.config.DynamicBooleanProperty;

public class DynamicBoolean extends DynamicProperty<Boolean> {

  DynamicBoolean(DynamicBooleanProperty dynamicProperty) {
    super(dynamicProperty);
  }

  @Override
  public Boolean get() {
    // The base stores the property without its type, so the cast recovers it.
    return ((DynamicBooleanProperty) dynamicProperty).get();
  }
}
