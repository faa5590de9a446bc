package com.appdynamics.common.util.log.throttle;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.appdynamics.common.util.datetime.TimeUnitConfiguration;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.dropwizard.logging.FileAppenderFactory;
import io.dropwizard.logging.async.AsyncAppenderFactory;
import io.dropwizard.logging.filter.LevelFilterFactory;
import io.dropwizard.logging.layout.LayoutFactory;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A file appender, as "type: file" configures it, whose repeated events are throttled.
 */
@JsonTypeName("throttling-file")
public class ThrottlingFileAppenderFactory extends FileAppenderFactory<ILoggingEvent> {

	@JsonProperty
	private int cacheSize = 1000;

	/**
	 * Entries throttled fewer times than this get no summary.
	 */
	@JsonProperty
	private int summaryThreshold = 1;

	/**
	 * Summaries of entries throttled this many times or more are written at WARN at least.
	 */
	@JsonProperty
	private int summaryWarnThreshold = 100;

	@JsonProperty
	private TimeUnitConfiguration throttleDuration = new TimeUnitConfiguration(1L, TimeUnit.MINUTES);

	/**
	 * Class names of exceptions whose events are grouped by their template message.
	 */
	@JsonProperty
	private Set<String> templateThrottledExceptions = Collections.emptySet();

	private final List<WeakReference<ThrottlingAppender>> appenders = new CopyOnWriteArrayList<>();

	@Override
	public Appender<ILoggingEvent> build(LoggerContext context, String applicationName,
	                                     LayoutFactory<ILoggingEvent> layoutFactory,
	                                     LevelFilterFactory<ILoggingEvent> levelFilterFactory,
	                                     AsyncAppenderFactory<ILoggingEvent> asyncAppenderFactory) {
		Appender<ILoggingEvent> fileAppender = super.build(context, applicationName, layoutFactory, levelFilterFactory,
				asyncAppenderFactory);
		ThrottlingAppender appender = new ThrottlingAppender(fileAppender, new DefaultThrottler(fileAppender, cacheSize,
				summaryThreshold, summaryWarnThreshold, throttleDuration, templateThrottledExceptions));
		appender.setContext(context);
		appender.setName("throttling-" + fileAppender.getName());
		appender.start();
		appenders.add(new WeakReference<>(appender));
		return appender;
	}

	/**
	 * The appenders built so far; those no longer in use may have been collected.
	 */
	public List<WeakReference<ThrottlingAppender>> getAppenders() {
		return appenders;
	}
}
