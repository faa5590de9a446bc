package com.appdynamics.common.util.configuration.property;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.appdynamics.common.util.datetime.TimeUnitConfiguration;
import com.appdynamics.common.util.lifecycle.Stoppable;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicDoubleProperty;
import com.netflix.config.DynamicFloatProperty;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicLongProperty;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringListProperty;
import com.netflix.config.DynamicStringProperty;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a collection of convenience APIs for the {@link DynamicPropertyFactory} in order
 * to retrieve typed Property instances without having to deal with cumbersome casting.
 */
public class ConfigurationProperties implements Closeable, Stoppable {

  private static final Logger log = LoggerFactory.getLogger(ConfigurationProperties.class);

  /**
   * Passed as a regex by the overloads that take no delimiter; a comma has no special regex
   * meaning, so items split on literal commas.
   */
  public static final String DEFAULT_LIST_DELIMITER = ",";

  private final DynamicPropertyFactory dynamicPropertyFactory;

  /**
   * The factory is required; a null fails fast here with NullPointerException rather than on the
   * first property lookup.
   */
  public ConfigurationProperties(DynamicPropertyFactory dynamicPropertyFactory) {
    checkNotNull(dynamicPropertyFactory, "dynamicPropertyFactory can't be null");
    this.dynamicPropertyFactory = dynamicPropertyFactory;
  }

  /**
   * Reads the current value once. Each call builds a new wrapper, so keep the DynamicString from
   * getDynamicString to see later updates.
   */
  public String getString(String propName, @Nullable String defaultValue) {
    return getDynamicString(propName, defaultValue).get();
  }

  /**
   * Returns a {@link DynamicString} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value or <code>null</code> if none
   * @return the {@link DynamicString}
   */
  public DynamicString getDynamicString(String propName, @Nullable String defaultValue) {
    // A null callback means no change notification is registered.
    return getDynamicString(propName, defaultValue, null);
  }

  /**
   * Returns a {@link DynamicString} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value or <code>null</code> if none
   * @param propertyChangeCallback callback to fire when the underlying configuration source is updated
   * @return the {@link DynamicString}
   */
  public DynamicString getDynamicString(String propName, @Nullable String defaultValue,
                                        @Nullable Runnable propertyChangeCallback) {
    // Blank names are rejected with IllegalArgumentException before the factory is consulted;
    // every getter runs this check first.
    validatePropertyName(propName);
    DynamicStringProperty dynamicProperty = dynamicPropertyFactory.getStringProperty(
          propName, defaultValue, propertyChangeCallback);
    return new DynamicString(dynamicProperty);
  }

  public boolean getBoolean(String propName, boolean defaultValue) {
    return getDynamicBoolean(propName, defaultValue).get();
  }

  /**
   * Returns a {@link DynamicBoolean} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @return the {@link DynamicBoolean}
   */
  public DynamicBoolean getDynamicBoolean(String propName, boolean defaultValue) {
    return getDynamicBoolean(propName, defaultValue, null);
  }

  /**
   * Returns a {@link DynamicBoolean} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @param propertyChangeCallback callback to fire when the underlying configuration source is updated
   * @return the {@link DynamicBoolean}
   */
  public DynamicBoolean getDynamicBoolean(String propName, boolean defaultValue,
                                          @Nullable Runnable propertyChangeCallback) {
    validatePropertyName(propName);
    DynamicBooleanProperty dynamicProperty = dynamicPropertyFactory.getBooleanProperty(
          propName, defaultValue, propertyChangeCallback);
    return new DynamicBoolean(dynamicProperty);
  }

  public double getDouble(String propName, double defaultValue) {
    return getDynamicDouble(propName, defaultValue).get();
  }

  /**
   * Returns a {@link DynamicDouble} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @return the {@link DynamicDouble}
   */
  public DynamicDouble getDynamicDouble(String propName, double defaultValue) {
    return getDynamicDouble(propName, defaultValue, null);
  }

  /**
   * Returns a {@link DynamicDouble} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @param propertyChangeCallback callback to fire when the underlying configuration source is updated
   * @return the {@link DynamicDouble}
   */
  public DynamicDouble getDynamicDouble(String propName, double defaultValue,
                                        @Nullable Runnable propertyChangeCallback) {
    validatePropertyName(propName);
    DynamicDoubleProperty dynamicProperty = dynamicPropertyFactory.getDoubleProperty(
          propName, defaultValue, propertyChangeCallback);
    return new DynamicDouble(dynamicProperty);
  }

  public float getFloat(String propName, float defaultValue) {
    return getDynamicFloat(propName, defaultValue).get();
  }

  /**
   * Returns a {@link DynamicFloat} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @return the {@link DynamicFloat}
   */
  public DynamicFloat getDynamicFloat(String propName, float defaultValue) {
    return getDynamicFloat(propName, defaultValue, null);
  }

  /**
   * Returns a {@link DynamicFloat} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @param propertyChangeCallback callback to fire when the underlying configuration source is updated
   * @return the {@link DynamicFloat}
   */
  public DynamicFloat getDynamicFloat(String propName, float defaultValue,
                                      @Nullable Runnable propertyChangeCallback) {
    validatePropertyName(propName);
    DynamicFloatProperty dynamicProperty = dynamicPropertyFactory.getFloatProperty(
          propName, defaultValue, propertyChangeCallback);
    return new DynamicFloat(dynamicProperty);
  }

  public int getInt(String propName, int defaultValue) {
    return getDynamicInt(propName, defaultValue).get();
  }

  /**
   * Returns a {@link DynamicInt} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @return the {@link DynamicInt}
   */
  public DynamicInt getDynamicInt(String propName, int defaultValue) {
    return getDynamicInt(propName, defaultValue, null);
  }

  /**
   * Returns a {@link DynamicInt} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @param propertyChangeCallback callback to fire when the underlying configuration source is updated
   * @return the {@link DynamicInt}
   */
  public DynamicInt getDynamicInt(String propName, int defaultValue,
                                  @Nullable Runnable propertyChangeCallback) {
    validatePropertyName(propName);
    DynamicIntProperty dynamicProperty = dynamicPropertyFactory.getIntProperty(
          propName, defaultValue, propertyChangeCallback);
    return new DynamicInt(dynamicProperty);
  }

  public long getLong(String propName, long defaultValue) {
    return getDynamicLong(propName, defaultValue).get();
  }

  /**
   * Returns a {@link DynamicLong} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @return the {@link DynamicLong}
   */
  public DynamicLong getDynamicLong(String propName, long defaultValue) {
    return getDynamicLong(propName, defaultValue, null);
  }

  /**
   * Returns a {@link DynamicLong} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @param propertyChangeCallback callback to fire when the underlying configuration source is updated
   * @return the {@link DynamicLong}
   */
  public DynamicLong getDynamicLong(String propName, long defaultValue,
                                    @Nullable Runnable propertyChangeCallback) {
    validatePropertyName(propName);
    DynamicLongProperty dynamicProperty = dynamicPropertyFactory.getLongProperty(
          propName, defaultValue, propertyChangeCallback);
    return new DynamicLong(dynamicProperty);
  }

  /**
   * The value is parsed from its string form on each read; an unparseable value yields
   * defaultValue.
   */
  public TimeUnitConfiguration getTimeUnitConfiguration(String propName, TimeUnitConfiguration defaultValue) {
    return getDynamicTimeUnitConfiguration(propName, defaultValue).get();
  }

  /**
   * Returns a {@link DynamicTimeUnitConfiguration} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @return the {@link DynamicTimeUnitConfiguration}
   */
  public DynamicTimeUnitConfiguration getDynamicTimeUnitConfiguration(String propName, TimeUnitConfiguration defaultValue) {
    return getDynamicTimeUnitConfiguration(propName, defaultValue, null);
  }

  /**
   * Returns a {@link DynamicTimeUnitConfiguration} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @param propertyChangeCallback callback to fire when the underlying configuration source is updated
   * @return the {@link DynamicTimeUnitConfiguration}
   */
  public DynamicTimeUnitConfiguration getDynamicTimeUnitConfiguration(String propName, TimeUnitConfiguration defaultValue,
                                                          @Nullable Runnable propertyChangeCallback) {
    validatePropertyName(propName);
    // Time unit values are not a type the factory offers, so they are wrapped in a custom
    // PropertyWrapper read through the same configuration.
    DynamicTimeUnitConfigurationProperty dynamicProperty = new DynamicTimeUnitConfigurationProperty(propName, defaultValue);
    dynamicProperty.addCallback(propertyChangeCallback);
    return new DynamicTimeUnitConfiguration(dynamicProperty);
  }

  /**
   * The explicit type witness ties the returned enum type to the type of defaultValue.
   */
  public <E extends Enum<E>> E getEnum(String propName, E defaultValue) {
    return this.<E>getDynamicEnum(propName, defaultValue).get();
  }

  /**
   * Returns a {@link DynamicEnum} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @return the {@link DynamicEnum}
   */
  public <E extends Enum<E>> DynamicEnum<E> getDynamicEnum(String propName, E defaultValue) {
    return getDynamicEnum(propName, defaultValue, null);
  }

  /**
   * Returns a {@link DynamicEnum} for the supplied parameters
   *
   * @param propName property name
   * @param defaultValue default value
   * @param propertyChangeCallback callback to fire when the underlying configuration source is updated
   * @return the {@link DynamicEnum}
   */
  public <E extends Enum<E>> DynamicEnum<E> getDynamicEnum(String propName, E defaultValue,
                                                           @Nullable Runnable propertyChangeCallback) {
    validatePropertyName(propName);
    // defaultValue must be non-null: its name is the fallback string and its class selects the
    // enum to match.
    DynamicEnumProperty<E> dynamicProperty = new DynamicEnumProperty<E>(propName, defaultValue);
    dynamicProperty.addCallback(propertyChangeCallback);
    return new DynamicEnum<E>(dynamicProperty);
  }

  public List<String> getStringList(String propName, @Nullable List<String> defaultValue) {
    return getDynamicStringList(propName, defaultValue).get();
  }


  public List<String> getStringList(String propName, @Nullable List<String> defaultValue, String listDelimiterRegex) {
    return getDynamicStringList(propName, defaultValue, listDelimiterRegex).get();
  }

  /**
   * Returns a {@link DynamicList} containing {@link String} for the supplied parameters, using the
   * {@link #DEFAULT_LIST_DELIMITER} for delimiting list items
   *
   * @param propName property name
   * @param defaultValue default value or <code>null</code> if none
   * @return the {@link DynamicList}
   */
  public DynamicList<String> getDynamicStringList(String propName, @Nullable List<String> defaultValue) {
    return getDynamicStringList(propName, defaultValue, DEFAULT_LIST_DELIMITER, null);
  }

  /**
   * Returns a {@link DynamicList} containing {@link String} for the supplied parameters, using the
   * supplied listDelimiterRegex for delimiting list items
   *
   * @param propName property name
   * @param defaultValue default value or <code>null</code> if none
   * @return the {@link DynamicList}
   */
  public DynamicList<String> getDynamicStringList(String propName, @Nullable List<String> defaultValue,
                                                  String listDelimiterRegex) {
    return getDynamicStringList(propName, defaultValue, listDelimiterRegex, null);
  }

  /**
   * Returns a {@link DynamicList} containing {@link String} for the supplied parameters, using the
   * supplied listDelimiterRegex for delimiting list items
   *
   * @param propName property name
   * @param defaultValue default value or <code>null</code> if none
   * @param listDelimiterRegex the delimiter to use for splitting items in the list
   * @param propertyChangeCallback callback to fire when the underlying configuration source is updated
   * @return the {@link DynamicList}
   */
  public DynamicList<String> getDynamicStringList(String propName, @Nullable List<String> defaultValue,
                                                  String listDelimiterRegex, @Nullable Runnable propertyChangeCallback) {
    validatePropertyName(propName);
    // The delimiter is a regex, so metacharacters must be escaped, e.g. "\\|" to split on a pipe.
    // Blank delimiters are rejected.
    checkArgument(isNotBlank(listDelimiterRegex), "listDelimiterRegex can't be blank");
    DynamicStringListProperty dynamicListProperty = new DynamicStringListProperty(propName, defaultValue, listDelimiterRegex);
    // The callback is registered only when supplied; null means no notification.
    if (propertyChangeCallback != null) {
      dynamicListProperty.addCallback(propertyChangeCallback);
    }
    return new DynamicList<>(dynamicListProperty);
  }

  /**
   * Same rules as the string list: non-blank name and non-blank regex delimiter, with an optional
   * callback.
   */
  public DynamicList<Integer> getDynamicIntegerList(String propName, @Nullable List<Integer> defaultValue,
                                                    String listDelimiterRegex, @Nullable Runnable propertyChangeCallback) {
    validatePropertyName(propName);
    checkArgument(isNotBlank(listDelimiterRegex), "listDelimiterRegex can't be blank");
    DynamicIntegerListProperty dynamicListProperty = new DynamicIntegerListProperty(propName, defaultValue, listDelimiterRegex);
    if (propertyChangeCallback != null) {
      dynamicListProperty.addCallback(propertyChangeCallback);
    }
    return new DynamicList<>(dynamicListProperty);
  }

  /**
   * Same rules as the string list: non-blank name and non-blank regex delimiter, with an optional
   * callback.
   */
  public DynamicList<Long> getDynamicLongList(String propName, @Nullable List<Long> defaultValue,
                                              String listDelimiterRegex, @Nullable Runnable propertyChangeCallback) {
    validatePropertyName(propName);
    checkArgument(isNotBlank(listDelimiterRegex), "listDelimiterRegex can't be blank");
    DynamicLongListProperty dynamicListProperty = new DynamicLongListProperty(propName, defaultValue, listDelimiterRegex);
    if (propertyChangeCallback != null) {
      dynamicListProperty.addCallback(propertyChangeCallback);
    }
    return new DynamicList<>(dynamicListProperty);
  }

  @Override
  public void close() throws IOException {
    // The backing source is static, process-wide state and not tied to this instance's factory, so
    // closing it affects every dynamic property. Non-Closeable sources are left untouched.
    Object configuration = DynamicPropertyFactory.getBackingConfigurationSource();
    if (configuration instanceof Closeable) {
      ((Closeable) configuration).close();
    }
  }

  @Override
  public void stop() {
    // An IOException is logged and swallowed so that a Stoppable shutdown sequence carries on past
    // this component.
    try {
      close();
    } catch (IOException e) {
      log.warn("An error occurred attempting to close ConfigurationProperties", e);
    }
  }

  @Override
  public String toString() {
    // Reports the static backing source, which is shared by all instances.
    return String.format("ConfigurationProperties: [Backing Configuration Source: [%s]]",
          DynamicPropertyFactory.getBackingConfigurationSource());
  }

  private void validatePropertyName(String propName) {
    // Blank means null, empty or whitespace-only, e.g. "  " fails.
    checkArgument(isNotBlank(propName), "property name can't be blank");
  }
}
