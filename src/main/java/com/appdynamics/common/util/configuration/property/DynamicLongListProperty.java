/*
 * A dynamic list property whose elements are parsed as longs after the text is split by the
 * delimiter regex.
 */
package com.appdynamics.common.util.configuration.property;

import com.netflix.config.DynamicListProperty;

import java.util.List;

public class DynamicLongListProperty extends DynamicListProperty<Long> {

  public DynamicLongListProperty(String propName, List<Long> defaultValue, String delimiterRegex) {
    super(propName, defaultValue, delimiterRegex);
  }

  @Override
  protected Long from(String value) {
    // Trimming lets "7 ; 9" split on ";" give 7 and 9; non-numeric text throws
    // NumberFormatException.
    return Long.valueOf(value.trim());
  }
}
