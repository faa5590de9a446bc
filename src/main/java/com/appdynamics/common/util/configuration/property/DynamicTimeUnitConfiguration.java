/*
 * Exposes a duration-typed dynamic property as a TimeUnitConfiguration, reading the current value
 * each time get is called.
 */
package com.appdynamics.common.util.configuration.property;

import com.appdynamics.common.util.datetime.TimeUnitConfiguration;

public class DynamicTimeUnitConfiguration extends DynamicProperty<TimeUnitConfiguration> {

  DynamicTimeUnitConfiguration(DynamicTimeUnitConfigurationProperty dynamicProperty) {
    super(dynamicProperty);
  }

  @Override
  public TimeUnitConfiguration get() {
    // The cast recovers the type that the package-private constructor accepted.
    return ((DynamicTimeUnitConfigurationProperty) dynamicProperty).get();
  }
}
