/*
 * Collects configuration sources into one composite and then makes it the process-wide Archaius
 * configuration. Each add method registers one source under a name and returns the builder for
 * chaining. build() must come after the add calls: it installs the composite globally and returns
 * a ConfigurationProperties over the shared DynamicPropertyFactory. The class is marked not
 * thread-safe, so one thread should drive the whole chain.
 */
package com.appdynamics.common.util.configuration.property;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.appdynamics.common.util.configuration.property.provider.CalendarConfiguration;
import com.appdynamics.common.util.configuration.property.provider.CompositeConfiguration;
import com.appdynamics.common.util.configuration.property.provider.FileIncludeConfiguration;
import com.appdynamics.common.util.configuration.property.provider.SystemVariableConfiguration;
import com.netflix.config.ConcurrentMapConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicPropertyFactory;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.EnvironmentConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class ConfigurationPropertiesBuilder {

  private static final Logger log = LoggerFactory.getLogger(ConfigurationPropertiesBuilder.class);

  /**
   * Every add method appends to this single composite, and subclasses can reach it too. build()
   * installs this same instance, so a source added after build() is not covered by that build()
   * call.
   */
  protected final CompositeConfiguration compositeConfig = new CompositeConfiguration();

  public ConfigurationPropertiesBuilder addSystemPropertiesResolver() {
    ConcurrentMapConfiguration systemPropertiesConfig = new ConcurrentMapConfiguration(new SystemConfiguration());
    compositeConfig.addConfiguration(systemPropertiesConfig,"systemPropertiesConfig");
    log.info("Added system property resolver");
    return this;
  }

  public ConfigurationPropertiesBuilder addEnvironmentPropertiesResolver() {
    ConcurrentMapConfiguration environmentPropertiesConfig = new ConcurrentMapConfiguration(new EnvironmentConfiguration());
    compositeConfig.addConfiguration(environmentPropertiesConfig, "environmentPropertiesConfig");
    log.info("Added environment property resolver");
    return this;
  }

  public ConfigurationPropertiesBuilder addSystemVariableResolver() {
    compositeConfig.addConfiguration(new SystemVariableConfiguration(), "systemVariableConfig");
    log.info("Added system variable resolver");
    return this;
  }

  public ConfigurationPropertiesBuilder addCalendarResolver() {
    compositeConfig.addConfiguration(new CalendarConfiguration(), "calendarConfig");
    log.info("Added calendar properties resolver");
    return this;
  }

  public ConfigurationPropertiesBuilder addFileIncludeResolver() {
    compositeConfig.addConfiguration(new FileIncludeConfiguration(), "fileIncludeConfig");
    log.info("Added file include resolver");
    return this;
  }

  public ConfigurationPropertiesBuilder addConfigurationResolver(ConfigurationResolver configurationResolver) {
    checkNotNull(configurationResolver, "configurationResolver can't be null");
    // The name is read once so that the name used for registration and the one logged are the
    // same.
    String name = configurationResolver.getName();
    compositeConfig.addConfiguration(configurationResolver.getConfiguration(), name);
    log.info(String.format("Added configuration resolver [%s]", name));
    return this;
  }

  public ConfigurationPropertiesBuilder addPropertiesFileResolver(String propertiesFile) {
    checkArgument(isNotBlank(propertiesFile), "propertiesFile can't be blank");
    try {
      // Loading happens here, when PropertiesConfiguration is constructed, and a file that cannot
      // be read throws at this point. The registration name includes the file path, so two
      // different files get two different names.
      ConcurrentMapConfiguration propertiesConfiguration = new ConcurrentMapConfiguration(new PropertiesConfiguration(propertiesFile));
      compositeConfig.addConfiguration(propertiesConfiguration, String.format("propertiesFileConfig:%s", propertiesFile));
      log.info("Added properties file resolver for [{}]", propertiesFile);
      return this;
    } catch (ConfigurationException e) {
      // The error is logged and the checked ConfigurationException is wrapped in the project's own
      // exception. Because this method declares no throws clause, that exception must be
      // unchecked, and callers don't need a try block.
      log.error("Failed to initialize properties file resolver for [{}]", propertiesFile);
      throw new com.appdynamics.common.util.configuration.ConfigurationException(e);
    }
  }

  public ConfigurationProperties build() {
    // This flag is set before install() so that Archaius does not build its own default
    // configuration alongside the composite.
    System.setProperty("archaius.dynamicProperty.disableDefaultConfig", "true");
    ConfigurationManager.install(compositeConfig);
    // The returned object reads through the global factory instance, which is backed by the
    // composite just installed.
    return new ConfigurationProperties(DynamicPropertyFactory.getInstance());
  }
}
