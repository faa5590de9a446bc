/*
 * A dynamic list property whose elements are parsed as integers after the text is split by the
 * delimiter regex.
 */
package com.appdynamics.common.util.configuration.property;

import com.netflix.config.DynamicListProperty;

import java.util.List;

public class DynamicIntegerListProperty extends DynamicListProperty<Integer> {

  public DynamicIntegerListProperty(String propName, List<Integer> defaultValue, String delimiterRegex) {
    super(propName, defaultValue, delimiterRegex);
  }

  @Override
  protected Integer from(String value) {
    // Trimming lets "3, 4" split on "," give 3 and 4; non-numeric text throws
    // NumberFormatException.
    return Integer.valueOf(value.trim());
  }
}
