package com.appdynamics.common.io;

import com.google.common.base.Splitter;
import com.google.common.net.HostAndPort;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

/**
 * Static helpers only.
 */
public abstract class IoHelper {

    private IoHelper() {
    }

    /**
     * "h1:8081, h2:8082" gives two entries; empty parts are skipped.
     */
    public static List<HostAndPort> parseHostAndPortCsv(String hostAndPortCsv) {
        List<HostAndPort> hostAndPorts = new ArrayList<>();
        for (String hostAndPort : Splitter.on(',').trimResults().omitEmptyStrings().split(hostAndPortCsv)) {
            hostAndPorts.add(HostAndPort.fromString(hostAndPort));
        }
        return hostAndPorts;
    }

    /**
     * Takes the decoded code-source path of a jar. On Windows the leading '/' before a drive
     * letter is dropped, so "/C:/app/lib/x.jar" gives "C:/app/lib/x.jar".
     */
    public static Path createOsSpecificPath(String path) {
        if (SystemUtils.IS_OS_WINDOWS && path.matches("^/[A-Za-z]:.*")) {
            path = path.substring(1);
        }
        return Paths.get(path);
    }
}
