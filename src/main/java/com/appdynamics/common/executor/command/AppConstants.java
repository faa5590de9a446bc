/*
 * Holds shared command-line flags, file extensions, directory names and JVM launch fragments used
 * by the executor's commands. The abstract class with a private constructor cannot be
 * instantiated.
 */
package com.appdynamics.common.executor.command;

import java.io.File;

import org.apache.commons.lang3.SystemUtils;

public abstract class AppConstants {

    public static final String CONF_DIRECTORY = "conf";
    public static final String BIN_DIRECTORY = "bin";
    public static final String LIB_DIRECTORY = "lib";
    public static final String LOGS_DIRECTORY = "logs";
    public static final String TOOL_DIRECTORY = "tool";
    public static final String PROXY_MAIN_JAR_FILE = "tool-executor.jar";

    public static final String PROPERTIES_FLAG_SHORT = "-p";
    public static final String PROPERTIES_FLAG_LONG = "--properties";
    public static final String PROPERTIES_EXTENSION = ".properties";

    public static final String PID_EXTENSION = ".id";

    public static final String YML_FLAG_SHORT = "-y";
    public static final String YML_EXTENSION = ".yml";

    public static final String DRY_RUN_FLAG_SHORT = "-dr";
    public static final String DRY_RUN_FLAG_LONG = "--dry-run";

    public static final String JVM_SYS_PROPERTY_PREFIX = "-D";
    public static final String XLOGGC = "-Xloggc:";
    public static final String XLOGGC_SEPARATOR = ":";
    public static final String GC_LOGS_SUFFIX = "-gc.log";

    public static final String XMX = "-Xmx";
    public static final String XMS = "-Xms";

    public static final String JAVA_HOME = "java.home";
    /**
     * Built from the platform file separator, with .exe added on Windows. Appending it to the
     * java.home directory gives the path of the java launcher, for example /bin/java on Unix-like
     * systems.
     */
    public static final String BIN_JAVA = File.separator + BIN_DIRECTORY + File.separator + "java" + (SystemUtils.IS_OS_WINDOWS ? ".exe" : "");
    public static final String CLASSPATH = "-classpath";
    public static final String LIB_PATH_ALL = File.separator + LIB_DIRECTORY + File.separator + "*";

    public static final int DEFAULT_WAIT_TIME_IN_SECONDS = 60;
    public static final String FORCE_STOP_FLAG = "-f";

    public static final String EQUAL = "=";
    public static final String DOUBLE_QUOTE = "\"";

    private AppConstants() {
    }
}
