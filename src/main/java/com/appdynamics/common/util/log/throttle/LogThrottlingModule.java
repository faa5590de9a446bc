/*
 * Periodically flushes every live throttling appender and closes them at shutdown. start, run on
 * injection, stores the logging factory and schedules FlushTask on one daemon thread of lowest
 * priority; each run gathers appenders through getThrottlingAppenders and calls flush on each.
 * stop, run before destruction, shuts the scheduler down and then closes the appenders gathered
 * the same way. Both of these later steps read the executor and factory fields that start writes,
 * so start must come first.
 */
package com.appdynamics.common.util.log.throttle;

import com.appdynamics.common.framework.AppConfiguration;
import com.appdynamics.common.framework.Constants;
import com.appdynamics.common.framework.util.Module;
import com.appdynamics.common.util.concurrent.ConcurrencyHelper;
import com.appdynamics.common.util.datetime.TimeUnitConfiguration;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import io.dropwizard.logging.AppenderFactory;
import io.dropwizard.logging.DefaultLoggingFactory;
import io.dropwizard.logging.LoggingFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

@Slf4j public class LogThrottlingModule extends Module<LogThrottlingModuleConfiguration> {

	/* PRIVATE */

	private volatile ScheduledExecutorService executorService;

	private volatile LoggingFactory factory;

	@Inject
	void start(final AppConfiguration appConfiguration) {
		final ThreadFactory tf = new ThreadFactoryBuilder()
				.setDaemon(true).setPriority(Thread.MIN_PRIORITY)
				.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override public void uncaughtException(Thread t, Throwable e) {
						log.error(Constants.DO_NOT_THROTTLE, "Error occurred while flushing throttled messages", e);
					}
				})
				.setNameFormat("throttled-message-flush-thread-%d")
				.build();
		executorService = Executors.newSingleThreadScheduledExecutor(tf);

		final TimeUnitConfiguration flushTaskSchedule = getConfiguration().getFlushTaskSchedule();
		factory = appConfiguration.getLoggingFactory();
		// The initial delay equals the period: with the default of one minute, the first flush
		// runs a minute after start and then once every minute.
		executorService.scheduleAtFixedRate(new FlushTask(),
				flushTaskSchedule.getTime(), flushTaskSchedule.getTime(), flushTaskSchedule.getTimeUnit());
	}

	private List<ThrottlingAppender> getThrottlingAppenders() {
		List<ThrottlingAppender> throttlingAppenders = new ArrayList<>();

		// The configured logging factory must be a DefaultLoggingFactory, or the cast throws; only
		// appender factories of the throttling file type contribute appenders.
		for (AppenderFactory appenderFactory : ((DefaultLoggingFactory) factory).getAppenders()) {
			if (appenderFactory instanceof ThrottlingFileAppenderFactory) {
				ThrottlingFileAppenderFactory taf = (ThrottlingFileAppenderFactory) appenderFactory;
				List<WeakReference<ThrottlingAppender>> appenderReferences = taf.getAppenders();
				for (WeakReference<ThrottlingAppender> weakReference : appenderReferences) {
					ThrottlingAppender appender = weakReference.get();
					// skip appenders that have already been garbage collected
					if (appender != null) {
						throttlingAppenders.add(appender);
					}
				}
			}
		}
		return throttlingAppenders;
	}

	@PreDestroy
	void stop() {
		ConcurrencyHelper.stop(executorService, log);

		// Only appenders still reachable at shutdown are closed; those already collected are
		// skipped.
		List<ThrottlingAppender> throttlingAppenders = getThrottlingAppenders();
		for (ThrottlingAppender throttlingAppender : throttlingAppenders) {
			throttlingAppender.close();
		}
	}

	/* Nested & Private Classes */

	private class FlushTask implements Runnable {

		/**
		 * Appenders are gathered anew on every run, so ones created after start are flushed too
		 * and collected ones drop out.
		 */
		@Override
		public void run() {
			// A failure thrown out of a periodic task would cancel every later flush unseen: it goes
			// to the thread's handler instead.
			try {
				List<ThrottlingAppender> throttlingAppenders = getThrottlingAppenders();
				for (ThrottlingAppender throttlingAppender : throttlingAppenders) {
					throttlingAppender.flush();
				}
			} catch (RuntimeException e) {
				Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			}
		}
	}

}
