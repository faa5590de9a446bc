/*
 * Reads a property as a string and parses it with TimeUnitConfiguration.valueOf, falling back to
 * the default when parsing fails.
 */
package com.appdynamics.common.util.configuration.property;

import com.appdynamics.common.util.datetime.TimeUnitConfiguration;
import com.netflix.config.PropertyWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicTimeUnitConfigurationProperty  extends PropertyWrapper<TimeUnitConfiguration> {

    private static final Logger log = LoggerFactory.getLogger(DynamicTimeUnitConfigurationProperty.class);

    public DynamicTimeUnitConfigurationProperty(String propName, TimeUnitConfiguration defaultValue) {
      super(propName, defaultValue);
    }

    public TimeUnitConfiguration get() {
      // When the property is unset, the default's toString() is parsed. That text must therefore
      // be something valueOf accepts, or the default still comes back, but only after a warning.
      // defaultValue must be non-null, since toString() runs outside the try block.
      String timeUnitConfigurationStr = prop.getString(defaultValue.toString());
      try {
        return TimeUnitConfiguration.valueOf(timeUnitConfigurationStr);
      } catch (Exception ignored) {
        log.warn("Invalid TimeUnitConfiguration: value=[{}]", timeUnitConfigurationStr);
        return defaultValue;
      }
    }

    @Override
    public TimeUnitConfiguration getValue() {
      return get();
    }
}
