/*
 * Exposes a long Archaius property, reading the current value on each get call.
 */
package com.appdynamics.common.util.configuration.property;

import com.netflix.config.DynamicLongProperty;

public class DynamicLong extends DynamicProperty<Long> {

  DynamicLong(DynamicLongProperty dynamicProperty) {
    super(dynamicProperty);
  }

  @Override
  public Long get() {
    // The cast recovers the type that the package-private constructor accepted.
    return ((DynamicLongProperty) dynamicProperty).get();
  }
}
