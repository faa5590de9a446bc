/*
 * Exposes an enum-typed dynamic property, reading the current value on each get.
 */
package com.appdynamics.common.util.configuration.property;

public class DynamicEnum<E extends Enum<E>> extends DynamicProperty<E> {

  DynamicEnum(DynamicEnumProperty<E> dynamicProperty) {
    super(dynamicProperty);
  }

  @Override
  public E get() {
    // The cast recovers the type that the constructor accepted.
    return ((DynamicEnumProperty<E>) dynamicProperty).get();
  }
}
