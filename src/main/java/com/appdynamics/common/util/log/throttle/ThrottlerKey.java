/*
 * Identifies log events that the throttler counts as repeats of one another. When both template
 * fields are set, equality and hashing use the level, logger name, hash, exception class and raw
 * template message, so events that differ only in their arguments or stack trace still match.
 * Otherwise they use the formatted message and stack trace in place of the template fields. Level,
 * logger name, message and stack trace must be non-null, since equals and hashCode dereference
 * them.
 */
package com.appdynamics.common.util.log.throttle;

import ch.qos.logback.classic.Level;

import lombok.Getter;

@Getter
class ThrottlerKey {

	private final Level level;

	private final String loggerName;

	private final String message;

	private final String exceptionStackTrace;

	/**
	 * Zero unless some stored text was shortened; then it hashes the full text, so long texts that
	 * share a prefix and suffix but differ in the middle still give unequal keys.
	 */
	private final int largeMessageHash;

	private final boolean contentsShortened;

	private final String optTemplateThrottlingQualifier;

	private final String optTemplateMessage;

	ThrottlerKey(Level level, String loggerName, String message, String exceptionStackTrace, int largeMessageHash,
	             boolean contentsShortened) {
		this(level, loggerName, message, exceptionStackTrace, largeMessageHash, contentsShortened, null, null);
	}

	/* PACKAGE PRIVATE */

	ThrottlerKey(Level level, String loggerName, String message, String exceptionStackTrace, int largeMessageHash,
	             boolean contentsShortened, String optTemplateThrottlingQualifier, String optTemplateMessage) {
		this.level = level;
		this.loggerName = loggerName;
		this.message = message;
		this.exceptionStackTrace = exceptionStackTrace;
		this.largeMessageHash = largeMessageHash;
		this.contentsShortened = contentsShortened;
		this.optTemplateThrottlingQualifier = optTemplateThrottlingQualifier;
		this.optTemplateMessage = optTemplateMessage;
	}

	/* Equals and HashCode */

	@Override public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ThrottlerKey)) {
			return false;
		}
		ThrottlerKey that = (ThrottlerKey) o;
		boolean result = level.equals(that.level)
				&& loggerName.equals(that.loggerName)
				&& largeMessageHash == that.largeMessageHash;
		if (optTemplateThrottlingQualifier != null && optTemplateMessage != null) {
			return result
					&& optTemplateThrottlingQualifier.equals(that.optTemplateThrottlingQualifier)
					&& optTemplateMessage.equals(that.optTemplateMessage);
		} else {
			return result
					&& message.equals(that.message)
					&& exceptionStackTrace.equals(that.exceptionStackTrace);
		}
	}

	@Override public int hashCode() {
		int result = level.hashCode();
		result = 31 * result + loggerName.hashCode();
		result = 31 * result + largeMessageHash;
		if (optTemplateThrottlingQualifier != null && optTemplateMessage != null) {
			result = 31 * result + optTemplateThrottlingQualifier.hashCode();
			result = 31 * result + optTemplateMessage.hashCode();
		} else {
			result = 31 * result + message.hashCode();
			result = 31 * result + exceptionStackTrace.hashCode();
		}
		return result;
	}

}
