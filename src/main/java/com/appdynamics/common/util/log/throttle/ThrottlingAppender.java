package com.appdynamics.common.util.log.throttle;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.appdynamics.common.framework.Constants;

import org.slf4j.Marker;

/**
 * Passes events to a throttler over the delegate appender; events marked
 * {@link Constants#DO_NOT_THROTTLE} go straight to the delegate.
 */
public class ThrottlingAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

	private final Appender<ILoggingEvent> delegate;

	private final Throttler throttler;

	ThrottlingAppender(final Appender<ILoggingEvent> delegate, final Throttler throttler) {
		this.delegate = delegate;
		this.throttler = throttler;
	}

	@Override
	protected void append(final ILoggingEvent event) {
		Marker marker = event.getMarker();
		if (marker != null && marker.contains(Constants.DO_NOT_THROTTLE)) {
			delegate.doAppend(event);
		} else {
			throttler.throttle(event);
		}
	}

	/**
	 * Also stops the wrapped appender, which the logger context does not know of, so that what it
	 * still buffers is written.
	 */
	@Override
	public void stop() {
		super.stop();
		delegate.stop();
	}

	public void flush() {
		throttler.flush();
	}

	public void close() {
		throttler.close();
	}
}
