/*
 * Exposes a float Archaius property, reading the current value on each get call.
 */
package com.appdynamics.common.util.configuration.property;

import com.netflix.config.DynamicFloatProperty;

public class DynamicFloat extends DynamicProperty<Float> {

  DynamicFloat(DynamicFloatProperty dynamicProperty) {
    super(dynamicProperty);
  }

  @Override
  public Float get() {
    // The cast recovers the type that the package-private constructor accepted.
    return ((DynamicFloatProperty) dynamicProperty).get();
  }
}
