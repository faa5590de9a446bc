/*
 * Holds a duration as a count and a TimeUnit, which Jackson reads from and writes to a single
 * "<time> <UNIT>" string through valueOf and toString.
 */
package com.appdynamics.common.util.datetime;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A duration written as "&lt;time&gt; &lt;UNIT&gt;", e.g. "1 MINUTES"; toString and valueOf are
 * each other's inverse.
 */
@Getter
@EqualsAndHashCode
public class TimeUnitConfiguration {

    private final long time;
    private final TimeUnit timeUnit;

    public TimeUnitConfiguration(long time, TimeUnit timeUnit) {
        this.time = time;
        // A null unit fails here, so toString and equality never see one; the count may be zero or
        // negative.
        this.timeUnit = Preconditions.checkNotNull(timeUnit, "timeUnit");
    }

    /**
     * The unit is matched case-insensitively; any other form throws IllegalArgumentException.
     */
    @JsonCreator
    public static TimeUnitConfiguration valueOf(String text) {
        Preconditions.checkArgument(text != null, "Time unit configuration is null");
        // Trimming and splitting on runs of whitespace turn " 5   seconds " into ["5", "seconds"].
        String[] parts = text.trim().split("\\s+");
        // Empty or blank text splits into one part and fails here, as does "5 SECONDS extra".
        Preconditions.checkArgument(parts.length == 2, "Expected [<time> <unit>] but found [%s]", text);
        // The English locale keeps uppercasing independent of the default locale. A bad number
        // throws NumberFormatException, an unknown unit IllegalArgumentException.
        return new TimeUnitConfiguration(Long.parseLong(parts[0]), TimeUnit.valueOf(parts[1].toUpperCase(Locale.ENGLISH)));
    }

    @JsonValue
    @Override
    public String toString() {
        // Gives "5 SECONDS"; equality compares count and unit, so this differs from "300
        // MILLISECONDS" though the durations may match.
        return time + " " + timeUnit;
    }
}
