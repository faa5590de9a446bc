package com.appdynamics.common.util.configuration.property.provider;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * Read-only: the key "calendar.&lt;pattern&gt;" gives the current date and time formatted with that
 * {@link DateTimeFormatter} pattern, e.g. "calendar.yyyy-MM-dd". Other keys are absent.
 */
public class CalendarConfiguration extends AbstractConfiguration {

  static final String PREFIX = "calendar.";

  @Override
  protected void addPropertyDirect(String key, Object value) {
    throw new UnsupportedOperationException("Calendar properties are read-only");
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public boolean containsKey(String key) {
    return key.startsWith(PREFIX);
  }

  @Override
  public Object getProperty(String key) {
    if (!containsKey(key)) {
      return null;
    }
    return ZonedDateTime.now().format(DateTimeFormatter.ofPattern(key.substring(PREFIX.length())));
  }

  @Override
  public Iterator<String> getKeys() {
    return Collections.emptyIterator();
  }
}
