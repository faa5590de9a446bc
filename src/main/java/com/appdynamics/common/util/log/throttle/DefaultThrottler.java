package com.appdynamics.common.util.log.throttle;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ExtendedThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.Appender;

import com.appdynamics.common.util.datetime.TimeUnitConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.Set;
import java.util.concurrent.atomic.AtomicStampedReference;

/**
 * Passes the first occurrence of each distinct event to the delegate and counts the repeats in a
 * cache. When an entry expires or is evicted, a summary with the repeat count is appended instead.
 */
class DefaultThrottler implements Throttler {

	static final int MAX_MESSAGE_LENGTH = 1024;

	static final int MAX_STACK_TRACE_LENGTH = 4096;

	static final String SHORTENING_MESSAGE = " This is a shortened version of the original message.";

	/* PRIVATE */

	private static final int SHORTENING_MESSAGE_LENGTH = SHORTENING_MESSAGE.length();

	private static final String AFFIX_SEPARATOR = "....";

	private static final int AFFIX_SEPARATOR_LENGTH = AFFIX_SEPARATOR.length();

	/**
	 * 1024 - 4 = 1020 characters remain for the prefix and suffix, 510 each, so a shortened
	 * message is exactly 1024 characters long.
	 */
	private static final int MESSAGE_COMBINED_AFFIXES_LENGTH = MAX_MESSAGE_LENGTH - AFFIX_SEPARATOR_LENGTH;

	private static final int MESSAGE_PREFIX_LENGTH = MESSAGE_COMBINED_AFFIXES_LENGTH / 2;

	private static final int MESSAGE_SUFFIX_LENGTH = MESSAGE_COMBINED_AFFIXES_LENGTH - MESSAGE_PREFIX_LENGTH;

	private static final int STACK_TRACE_COMBINED_AFFIXES_LENGTH = MAX_STACK_TRACE_LENGTH - AFFIX_SEPARATOR_LENGTH;

	/**
	 * 4096 - 4 = 4092 characters: a quarter (1023) go to the head of the stack trace and the
	 * remaining 3069 to its tail.
	 */
	private static final int STACK_TRACE_PREFIX_LENGTH = STACK_TRACE_COMBINED_AFFIXES_LENGTH / 4;

	private static final int STACK_TRACE_SUFFIX_LENGTH = STACK_TRACE_COMBINED_AFFIXES_LENGTH - STACK_TRACE_PREFIX_LENGTH;

	private static final int RETRY_LIMIT = 5;

	static {
		// These checks fail class initialization if the derived lengths stop adding up to the
		// maxima, for example after a divisor is changed.
		Preconditions.checkState(MESSAGE_COMBINED_AFFIXES_LENGTH + AFFIX_SEPARATOR_LENGTH == MAX_MESSAGE_LENGTH,
				"Message combined affixes length is not properly set");
		Preconditions.checkState(MESSAGE_PREFIX_LENGTH + MESSAGE_SUFFIX_LENGTH == MESSAGE_COMBINED_AFFIXES_LENGTH,
				"Message prefix and suffix lengths are not properly set");
		Preconditions.checkState(STACK_TRACE_COMBINED_AFFIXES_LENGTH + AFFIX_SEPARATOR_LENGTH == MAX_STACK_TRACE_LENGTH,
				"Stack trace combined affixes length is not properly set");
		Preconditions.checkState(STACK_TRACE_PREFIX_LENGTH + STACK_TRACE_SUFFIX_LENGTH ==
				STACK_TRACE_COMBINED_AFFIXES_LENGTH, "Stack trace prefix and suffix lengths are not properly set");
	}

	private final Appender<ILoggingEvent> delegate;

	private final LoadingCache<ThrottlerKey, AtomicStampedReference<EntryState>> cache;

	private final int summaryThreshold;

	private final int summaryWarnThreshold;

	private final ExtendedThrowableProxyConverter converter;

	private final Set<String> templateThrottledExceptions;

	DefaultThrottler(final Appender<ILoggingEvent> delegate, final int cacheSize, final int summaryThreshold,
	                 final int summaryWarnThreshold, final TimeUnitConfiguration throttleDuration,
	                 final Set<String> templateThrottledExceptions
	) {
		this(delegate, CacheBuilder.newBuilder(), cacheSize, summaryThreshold, summaryWarnThreshold, throttleDuration,
				templateThrottledExceptions);
	}

	/**
	 * Accepts a preconfigured builder; size, expiry and the removal listener are always set here.
	 */
	DefaultThrottler(final Appender<ILoggingEvent> delegate, final CacheBuilder<Object, Object> builder,
	                 final int cacheSize, final int summaryThreshold, final int summaryWarnThreshold,
	                 final TimeUnitConfiguration throttleDuration, final Set<String> templateThrottledExceptions) {
		this.delegate = delegate;
		this.cache = builder
				.maximumSize(cacheSize)
				.expireAfterWrite(throttleDuration.getTime(), throttleDuration.getTimeUnit())
				.removalListener(new CacheRemovalListener())
				.build(new CacheLoader<ThrottlerKey, AtomicStampedReference<EntryState>>() {
					@Override
					public AtomicStampedReference<EntryState> load(ThrottlerKey key) {
						// Stamp 0 marks a fresh entry: the first caller to increment it sees 0 and
						// delegates.
						return new AtomicStampedReference<>(EntryState.VALID, 0);
					}
				});
		this.summaryThreshold = summaryThreshold;
		this.summaryWarnThreshold = summaryWarnThreshold;
		this.converter = new ExtendedThrowableProxyConverter();
		// Started here and stopped in close.
		this.converter.start();
		this.templateThrottledExceptions = templateThrottledExceptions;
	}

	/**
	 * Determines if the logging event should be delegated or throttled.
	 * If the corresponding ThrottlerKey (next paragraph) does not exist already in the cache, the event will be delegated.
	 * If the corresponding ThrottlerKey does exist in the cache already, the cache value will be incremented by one and
	 * the event will be throttled.
	 *
	 * The ThrottlerKey is built from the Level, the Logger name, the formatted message and the stack trace. Up to how
	 * many characters ThrottlerKey will use for storing formatted message and stack trace is limited by
	 * {@link #MAX_MESSAGE_LENGTH} and {@link #MAX_STACK_TRACE_LENGTH}, respectively.
	 *
	 * The reference count is incremented by one through a CAS loop; the loop is restricted to {@link #RETRY_LIMIT}
	 * number of retries. In case of exhausting the retries the event is delegated.
	 *
	 * Instances of this class are subject of concurrent access.
	 *
	 * @param loggingEvent the logging event to transform to ThrottlerKey and delegate / throttle
	 */
	@Override
	public void throttle(final ILoggingEvent loggingEvent) {
		ThrottlerKey key = buildThrottlerKey(loggingEvent);

		AtomicStampedReference<EntryState> stampedReference = cache.getUnchecked(key);
		int stamp = stampedReference.getStamp();
		// Example: three identical events within the window stamp the entry 1, 2, 3. Only the
		// first is delegated, and the summary reports 2 throttled.
		int retryCount = 0;
		// The CAS fails if the stamp changed concurrently or the entry was marked INVALID by the removal listener;
		// in both cases the entry is looked up again and the increment retried.
		while (retryCount < RETRY_LIMIT && !stampedReference.compareAndSet(EntryState.VALID, EntryState.VALID, stamp, stamp + 1)) {
			stampedReference = cache.getUnchecked(key);
			stamp = stampedReference.getStamp();
			retryCount++;
		}

		// stamp == 0 means that the relevant entry did not exist in cache prior to current lookup (or was cleaned
		// up since then): this event should be propagated. By symmetry, stamp > 0 means events should be throttled.
		if (stamp == 0 || retryCount == RETRY_LIMIT) {
			delegate.doAppend(loggingEvent);
		}
	}

	@VisibleForTesting ThrottlerKey buildThrottlerKey(final ILoggingEvent loggingEvent) {
		Level level = loggingEvent.getLevel();
		String loggerName = loggingEvent.getLoggerName();

		IThrowableProxy throwableProxy = loggingEvent.getThrowableProxy();
		String message = loggingEvent.getFormattedMessage();
		// For an event without a throwable the converter yields an empty string, which the summary
		// relies on to omit the stack trace.
		String stackTrace = converter.convert(loggingEvent);

		String msgToStoreInKey = message;
		String stackTraceToStoreInKey = stackTrace;
		boolean contentsShortened = false;

		if (message.length() > MAX_MESSAGE_LENGTH) {
			msgToStoreInKey = shortenMessage(message);
			contentsShortened = true;
		}
		if (stackTrace.length() > MAX_STACK_TRACE_LENGTH) {
			stackTraceToStoreInKey = shortenStackTrace(stackTrace);
			contentsShortened = true;
		}

		if (throwableProxy != null) {
			String className = throwableProxy.getClassName();
			// For listed exception classes the key matches on the exception class name and the
			// unformatted template message. Events that differ only in their arguments or stack
			// trace therefore share one entry.
			if (templateThrottledExceptions.contains(className)) {
				String templateMessage = loggingEvent.getMessage();
				String templateMessageToStoreInKey = templateMessage;
				int templateMsgHash = 0;
				if (templateMessage.length() > MAX_MESSAGE_LENGTH) {
					// Hashing the full template keeps apart long templates that share the same
					// 510-character prefix and suffix.
					templateMsgHash = calculateHash(templateMessage);
					templateMessageToStoreInKey = shortenMessage(templateMessage);
					contentsShortened = true;
				}
				return new ThrottlerKey(level, loggerName, msgToStoreInKey, stackTraceToStoreInKey,
						templateMsgHash, contentsShortened, throwableProxy.getClassName(), templateMessageToStoreInKey);
			}
		}

		int msgAndStackTraceHash = 0;
		if (contentsShortened) {
			// The full-content hash separates long messages or stack traces whose shortened forms
			// coincide; it stays 0 when nothing was shortened.
			msgAndStackTraceHash = calculateHash(message, stackTrace);
		}
		return new ThrottlerKey(level, loggerName, msgToStoreInKey, stackTraceToStoreInKey, msgAndStackTraceHash,
				contentsShortened);
	}

	@VisibleForTesting static String shortenMessage(final String message) {
		return shortenString(message, MESSAGE_PREFIX_LENGTH, MESSAGE_SUFFIX_LENGTH, MAX_MESSAGE_LENGTH);
	}

	@VisibleForTesting static String shortenStackTrace(final String stackTrace) {
		return shortenString(stackTrace, STACK_TRACE_PREFIX_LENGTH, STACK_TRACE_SUFFIX_LENGTH,
				MAX_STACK_TRACE_LENGTH);
	}

	private static String shortenString(final String string, final int prefixLength, final int suffixLength,
	                                    final int maxShortenedStringLength) {
		// Only called for strings longer than maxShortenedStringLength, so both substrings are in
		// range. For example, a 2000-character message keeps characters 0-509 and 1490-1999.
		StringBuilder stringBuilder = new StringBuilder(maxShortenedStringLength);
		String prefix = string.substring(0, prefixLength);
		String suffix = string.substring(string.length() - suffixLength);
		return stringBuilder
				.append(prefix)
				.append(AFFIX_SEPARATOR)
				.append(suffix)
				.toString();
	}

	private static int calculateHash(final String message, final String stackTrace) {
		int result = 17;
		result = 31 * result + calculateHash(message);
		result = 31 * result + calculateHash(stackTrace);
		return result;
	}

	private static int calculateHash(final String string) {
		return string.hashCode();
	}

	/**
	 * Performs pending cache maintenance; expired entries are removed and reported through the removal listener.
	 */
	@Override public void flush() {
		// Guava removes expired entries lazily, so this must be driven periodically for summaries
		// to appear without further logging.
		cache.cleanUp();
	}

	@Override public void close() {
		converter.stop();
		// Invalidating every entry sends the counts still pending through the removal listener
		// before shutdown.
		cache.invalidateAll();
		flush();
	}

	/* Getters */

	LoadingCache<ThrottlerKey, AtomicStampedReference<EntryState>> getCache() {
		return cache;
	}

	/* PRIVATE & NESTED */

	private class CacheRemovalListener implements RemovalListener<ThrottlerKey, AtomicStampedReference<EntryState>> {

		/**
		 * Runs on whichever thread triggers cache maintenance.
		 */
		public void onRemoval(RemovalNotification<ThrottlerKey, AtomicStampedReference<EntryState>> notification) {
			LoggingEvent event = new LoggingEvent();
			event.setTimeStamp(System.currentTimeMillis());

			ThrottlerKey key = notification.getKey();
			// Without a key there is no logger name or message to report, so only an error is
			// appended.
			if (key == null) {
				event.setLoggerName(DefaultThrottler.class.getSimpleName());
				event.setLevel(Level.ERROR);
				event.setMessage("Key in removal notification is null. Cannot print statistics.");
				delegate.doAppend(event);
				return;
			} else {
				event.setLoggerName(key.getLoggerName());
			}

			// compute throttled summary if value (stampedReference) is not null
			String throttlingSummary;
			AtomicStampedReference<EntryState> value = notification.getValue();
			if (value == null) {
				throttlingSummary = "Cannot get the throttled count for the following message : ";
				event.setLevel(key.getLevel());
			} else {
				int stamp = value.getStamp();
				// Mark the removed entry INVALID, keeping its stamp, so that concurrent throttle calls stop
				// incrementing it and look up a fresh entry instead.
				while (!value.compareAndSet(EntryState.VALID, EntryState.INVALID, stamp, stamp)) {
					stamp = value.getStamp();
				}

				// The stamp counts every event, including the delegated first one, so throttled =
				// stamp - 1; stamp 6 gives 5. Entries below summaryThreshold produce no summary.
				int throttledCount = stamp - 1;
				if (throttledCount < summaryThreshold) {
					return;
				}

				String qualifier = key.getOptTemplateThrottlingQualifier();
				if (qualifier != null) {
					throttlingSummary = "Messages similar to the following were throttled [" + throttledCount + "] times: ";
				} else {
					throttlingSummary = "This message was throttled [" + throttledCount + "] times: ";
				}

				Level level = key.getLevel();
				// Only ever raises the level: frequent repeats of a sub-WARN event are reported at
				// WARN, while ERROR stays ERROR.
				if (throttledCount >= summaryWarnThreshold && !level.isGreaterOrEqual(Level.WARN)) {
					event.setLevel(Level.WARN);
				} else {
					event.setLevel(level);
				}
			}

			String message = key.getMessage();
			String stackTrace = key.getExceptionStackTrace();
			boolean stackTraceNotEmpty = !stackTrace.isEmpty();
			boolean contentsShortened = key.isContentsShortened();

			// Capacity mirrors the pieces appended below: the summary, the message, a newline plus
			// the stack trace if present, and the shortening note if set.
			int capacity = throttlingSummary.length() + message.length();
			if (stackTraceNotEmpty) {
				capacity += 1 + stackTrace.length();
			}
			if (contentsShortened) {
				capacity += SHORTENING_MESSAGE_LENGTH;
			}
			StringBuilder summaryAndMessageBuilder = new StringBuilder(capacity);
			summaryAndMessageBuilder
					.append(throttlingSummary)
					.append(message);
			if (stackTraceNotEmpty) {
				summaryAndMessageBuilder
						.append("\n")
						.append(stackTrace);
			}
			if (contentsShortened) {
				summaryAndMessageBuilder
						.append(SHORTENING_MESSAGE);
			}

			event.setMessage(summaryAndMessageBuilder.toString());
			delegate.doAppend(event);
		}
	}

	enum EntryState {
		VALID, INVALID
	}

}
