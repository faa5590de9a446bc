/*
 * Exposes a typed Archaius list property through the DynamicProperty base, reading the current
 * list on each get.
 */
package com.appdynamics.common.util.configuration.property;

import com.netflix.config.DynamicListProperty;

import java.util.List;

public class DynamicList<T> extends DynamicProperty<List<T>> {

  DynamicList(DynamicListProperty<T> dynamicProperty) {
    super(dynamicProperty);
  }

  @Override
  public List<T> get() {
    // The cast recovers the element type that the constructor accepted.
    return ((DynamicListProperty<T>) dynamicProperty).get();
  }
}
