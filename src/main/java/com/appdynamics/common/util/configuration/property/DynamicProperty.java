/*
 * Base wrapper around an Archaius Property. Subclasses supply the typed get(), while callbacks and
 * toString pass straight through to the wrapped property.
 */
package com.appdynamics.common.util.configuration.property;

import com.netflix.config.Property;

public abstract class DynamicProperty<T> {

  protected final Property<T> dynamicProperty;

  DynamicProperty(Property<T> dynamicProperty) {
    this.dynamicProperty = dynamicProperty;
  }

  public abstract T get();

  /**
   * A null callback is skipped, so callers can pass an optional callback without checking it
   * first.
   */
  public void addCallback(Runnable callback) {
    if (callback != null) {
      dynamicProperty.addCallback(callback);
    }
  }

  public void removeAllCallbacks() {
    dynamicProperty.removeAllCallbacks();
  }

  @Override
  public String toString() {
    return dynamicProperty.toString();
  }
}
