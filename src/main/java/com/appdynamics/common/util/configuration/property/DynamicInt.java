/*
 * Exposes an int Archaius property, reading the current value on each get call.
 */
package com.appdynamics.common.util.configuration.property;

import com.netflix.config.DynamicIntProperty;

public class DynamicInt extends DynamicProperty<Integer> {

  DynamicInt(DynamicIntProperty dynamicProperty) {
    super(dynamicProperty);
  }

  @Override
  public Integer get() {
    // The cast recovers the type that the package-private constructor accepted.
    return ((DynamicIntProperty) dynamicProperty).get();
  }
}
