/*
 * Wraps a version string that must fully match four dot- and dash-separated numbers, and compares
 * versions by their exact text.
 */
package com.appdynamics.common.framework.version;

import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

/**
 * A version of the form &lt;n&gt;.&lt;n&gt;.&lt;n&gt;-&lt;n&gt;, e.g. "1.1.1-1".
 */
@EqualsAndHashCode
public class CalendarVersion {

    /**
     * matches() requires the whole string to fit, so "1.1.1" or " 1.1.1-1" with a leading space is
     * rejected.
     */
    private static final Pattern FORMAT = Pattern.compile("\\d+\\.\\d+\\.\\d+-\\d+");

    private final String version;

    public CalendarVersion(String version) {
        // The null test comes first, so null fails with IllegalArgumentException rather than a
        // NullPointerException from the matcher.
        Preconditions.checkArgument(version != null && FORMAT.matcher(version).matches(),
                "Version [%s] is not of the form <n>.<n>.<n>-<n>", version);
        this.version = version;
    }

    @Override
    public String toString() {
        // Equality uses this text, so "01.1.1-1" and "1.1.1-1" are different versions.
        return version;
    }
}
