/*
 * Reads a property as a raw string and maps it to a constant of the default value's enum type by
 * upper-casing it. For example, "debug" becomes DEBUG. A value with no matching constant logs a
 * warning and returns the default.
 */
package com.appdynamics.common.util.configuration.property;

import com.netflix.config.PropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicEnumProperty<E extends Enum> extends PropertyWrapper<E> {

  private static final Logger log = LoggerFactory.getLogger(DynamicEnumProperty.class);

  public DynamicEnumProperty(String propName, E defaultValue) {
    super(propName, defaultValue);
  }

  public E get() {
    // defaultValue must be non-null, because name() is called outside the try block. When the
    // property is unset, the default's own name is parsed.
    String strEnum = prop.getString(defaultValue.name());
    try {
      return (E) Enum.valueOf(defaultValue.getDeclaringClass(), strEnum.toUpperCase());
    } catch (IllegalArgumentException ignored) {
      log.warn("Invalid enum: class=[{}], value=[{}]", defaultValue.getDeclaringClass(), strEnum.toUpperCase());
      return defaultValue;
    }
  }

  @Override
  public E getValue() {
    return get();
  }
}
