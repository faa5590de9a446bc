/*
 * Holds build metadata parsed from "key=value" lines, or placeholder values when no build
 * information exists. valueOf collects the well-formed pairs into a map and adds the joined input
 * lines under the originalString key. The shared JSON mapper then binds that map to the
 * seven-argument constructor, whose @ConstructorProperties names its parameters. toString returns
 * that joined text rather than any parsed field.
 */
package com.appdynamics.common.framework;

import com.appdynamics.common.framework.version.CalendarVersion;
import com.appdynamics.common.util.configuration.Reader;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppInfo {
    private static final String BUILD_NOT_FOUND = "Build not found";
    private static final String ORIGINAL_STRING = "originalString";
    private static final Joiner ORIGINAL_STRING_JOINER = Joiner.on(", ");

    private final String buildName;
    private final String buildHash;
    private final String buildTimestamp;
    private final String buildNumber;
    private final String jobName;
    private final CalendarVersion version;

    @JsonProperty(ORIGINAL_STRING)
    private final String originalString;

    public AppInfo() {
        this.buildName = BUILD_NOT_FOUND;
        this.buildHash = BUILD_NOT_FOUND;
        this.buildTimestamp = BUILD_NOT_FOUND;
        this.buildNumber = BUILD_NOT_FOUND;
        this.jobName = BUILD_NOT_FOUND;
        // Collections.nCopies(4, 1) supplies four Integer 1s for the four placeholders, so the
        // default version string is "1.1.1-1".
        this.version = new CalendarVersion(String.format("%s.%s.%s-%s", Collections.nCopies(4, 1).toArray()));
        this.originalString = BUILD_NOT_FOUND;
    }


    public static AppInfo valueOf(Collection<String> versionLines) {
        Map<String, String> propertyMap = new HashMap<>();
        for(String line: versionLines) {
            // Only lines that split into exactly two parts are kept: "url=a=b" gives three parts
            // and "key=" gives one (String.split drops trailing empty strings), so both are
            // skipped.
            String[] splitLine = line.split("=");
            if (splitLine.length == 2) {
                // If a key repeats, the later line overwrites the earlier one.
                propertyMap.put(splitLine[0], splitLine[1]);
            }
        }
        // Put after the loop, so it replaces any input line whose key is also originalString;
        // lines are joined with ", ".
        propertyMap.put(ORIGINAL_STRING, ORIGINAL_STRING_JOINER.join(versionLines));
        // Map keys are matched to the names in @ConstructorProperties, and the version entry must
        // be convertible by the mapper into a CalendarVersion.
        return Reader.DEFAULT_JSON_MAPPER.convertValue(propertyMap, AppInfo.class);
    }

    @Override
    public String toString() {
        return originalString;
    }

    /**
     * Names map to parameters by position, so reordering one without the other binds values to the
     * wrong fields in valueOf.
     */
    @ConstructorProperties({"buildName", "buildHash", "buildTimestamp", "buildNumber", "jobName", "version", ORIGINAL_STRING})
    public AppInfo(String buildName, String buildHash, String buildTimestamp, String buildNumber, String jobName, CalendarVersion version, String originalString) {
        this.buildName = buildName;
        this.buildHash = buildHash;
        this.buildTimestamp = buildTimestamp;
        this.buildNumber = buildNumber;
        this.jobName = jobName;
        this.version = version;
        this.originalString = originalString;
    }


    public String getBuildName() {
        return buildName;
    }


    public String getBuildHash() {
        return buildHash;
    }


    public String getBuildTimestamp() {
        return buildTimestamp;
    }


    public String getBuildNumber() {
        return buildNumber;
    }


    public String getJobName() {
        return jobName;
    }


    public CalendarVersion getVersion() {
        return version;
    }
}
