/*
 * Exposes a double Archaius property, reading the current value on each get call.
 */
package com.appdynamics.common.util.configuration.property;

import com.netflix.config.DynamicDoubleProperty;

public class DynamicDouble extends DynamicProperty<Double> {

  DynamicDouble(DynamicDoubleProperty dynamicProperty) {
    super(dynamicProperty);
  }

  @Override
  public Double get() {
    // The cast recovers the type that the package-private constructor accepted.
    return ((DynamicDoubleProperty) dynamicProperty).get();
  }
}
