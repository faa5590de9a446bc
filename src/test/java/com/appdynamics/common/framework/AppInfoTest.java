/*
 * Checks how AppInfo parses "key=value" lines and what a no-argument instance reports. The input
 * mixes a duplicate key, a line without "=", a value holding a second "=", an empty value and an
 * unknown key. toString is expected to echo every input line joined with ", ", whether or not the
 * line was parsed.
 */
package com.appdynamics.common.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appdynamics.common.framework.version.CalendarVersion;

import java.util.Arrays;

import org.junit.Test;

public class AppInfoTest {

    @Test
    public void valueOfReadsKeyValueLines() {
        // "buildNumber" appears twice, and the later "7" is expected to win over "1".
        AppInfo info = AppInfo.valueOf(Arrays.asList("buildName=tool", "buildNumber=1", "buildNumber=7",
                "version=2024.3.1-12", "no separator", "jobName=a=b", "buildHash=", "originalString=x"));
        assertEquals("tool", info.getBuildName());
        assertEquals("7", info.getBuildNumber());
        assertEquals(new CalendarVersion("2024.3.1-12"), info.getVersion());
        // "jobName=a=b" yields no job name, so a line with more than one "=" is dropped rather
        // than split at its first "=".
        assertNull(info.getJobName());
        // An empty value after "=" gives null, not "".
        assertNull(info.getBuildHash());
        assertEquals("buildName=tool, buildNumber=1, buildNumber=7, version=2024.3.1-12, no separator, jobName=a=b, "
                + "buildHash=, originalString=x", info.toString());

        AppInfo noVersion = AppInfo.valueOf(Arrays.asList("buildName=tool"));
        // Without a version line the version stays null, unlike the no-argument constructor below,
        // which has a fixed "1.1.1-1".
        assertNull(noVersion.getVersion());
        assertEquals("buildName=tool", noVersion.toString());
    }

    @Test
    public void theNoArgInstanceSaysBuildNotFound() {
        AppInfo info = new AppInfo();
        assertEquals("1.1.1-1", info.getVersion().toString());
        assertEquals("Build not found", info.toString());
        assertEquals("Build not found", info.getBuildName());
    }
}
