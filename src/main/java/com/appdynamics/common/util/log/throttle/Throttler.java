package com.appdynamics.common.util.log.throttle;

import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Decides which logging events reach the delegate appender and summarizes the others.
 */
interface Throttler {

	void throttle(ILoggingEvent loggingEvent);

	/**
	 * Writes the summaries that are due.
	 */
	void flush();

	/**
	 * Writes every pending summary.
	 */
	void close();
}
