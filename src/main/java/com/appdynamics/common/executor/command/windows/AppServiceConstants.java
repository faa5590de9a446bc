/*
 * Holds the fixed strings used to build Windows service command lines. These are the sc tool and
 * its subcommands, the flags read by the service options classes, and the key prefixes and values
 * joined into arguments for the bundled prunsrv executable. Several values are composed from
 * others, and the executable name depends on the processor architecture that the environment
 * reports when the class is loaded.
 */
package com.appdynamics.common.executor.command.windows;

import com.appdynamics.common.executor.command.AppConstants;
import com.appdynamics.common.executor.standalone.ProxyMain;

import java.io.File;

public abstract class AppServiceConstants
{
  private AppServiceConstants() {}

  /**
   * Taken from the class object, so it follows any rename of ProxyMain.
   */
  public static final String THIN_JAR_MAIN_CLASS = ProxyMain.class.getName();
  public static final String AD_ARGUMENT_FLAG = "//";
  public static final String AD_ARGUMENT_SEPARATOR = ";";
  public static final String AD_ARGUMENT_PREFIX = "--";
  public static final String SERVICE_FLAG_SHORT = "-s";
  public static final String SERVICE_FLAG_LONG = "--service-name";
  public static final String SERVICE_FLAG_AUTO_START = "--auto-start";
  public static final String SERVICE_FLAG_VERBOSE_LOG = "--log-verbose";

  /**
   * Joined with AD_ARGUMENT_FLAG and a service name; for example, the uninstall command builds
   * "//DS//" followed by the name.
   */
  public static final String AD_INSTALL_ARG_PREFIX = AD_ARGUMENT_FLAG + "IS";
  public static final String AD_UNINSTALL_ARG_PREFIX = AD_ARGUMENT_FLAG + "DS";

  /**
   * Each prefix ends in '=', so a value is appended directly; for example, AD_STARTUP_PREFIX +
   * AD_AUTOMATIC_STARTUP gives "--Startup=auto".
   */
  public static final String AD_INSTALL_PREFIX = AD_ARGUMENT_PREFIX + "Install=";
  public static final String AD_DESCRIPTION_PREFIX = AD_ARGUMENT_PREFIX + "Description=";
  public static final String AD_LOG_LEVEL_PREFIX = AD_ARGUMENT_PREFIX + "LogLevel=";
  public static final String AD_LOG_PREFIX = AD_ARGUMENT_PREFIX + "LogPrefix="; //The name of log file can be controlled by the prefix
  public static final String AD_LOG_SUFFIX = ".log";
  public static final String AD_LOG_PATH = AD_ARGUMENT_PREFIX + "LogPath="; //Path where the logs should be stored
  public static final String AD_STDOUT_PREFIX = AD_ARGUMENT_PREFIX + "StdOutput=";
  public static final String AD_STD_ERROR_PREFIX = AD_ARGUMENT_PREFIX + "StdError=";
  public static final String AD_JAVA_HOME_PREFIX = AD_ARGUMENT_PREFIX + "JavaHome=";
  public static final String AD_CLASSPATH_PREFIX = AD_ARGUMENT_PREFIX + "Classpath=";
  public static final String AD_JVM_ARGS_PREFIX = AD_ARGUMENT_PREFIX + "JvmOptions=";
  public static final String AD_ENV_ARGS_PREFIX = AD_ARGUMENT_PREFIX + "Environment=";
  public static final String AD_JAVA_MODE = "java";
  public static final String AD_JVM_MODE = "jvm";
  public static final String AD_STARTUP_PREFIX = AD_ARGUMENT_PREFIX + "Startup=";
  public static final String AD_START_MODE_PREFIX = AD_ARGUMENT_PREFIX + "StartMode=";
  public static final String AD_START_CLASS_PREFIX = AD_ARGUMENT_PREFIX + "StartClass=";
  public static final String AD_START_METHOD_PREFIX = AD_ARGUMENT_PREFIX + "StartMethod=";
  public static final String AD_START_PARAMS_PREFIX = AD_ARGUMENT_PREFIX + "StartParams=";

  public static final String AD_MANUAL_STARTUP = "manual";
  public static final String AD_AUTOMATIC_STARTUP = "auto";

  public static final String AD_START_AND_STOP_METHOD_VALUE = "main";

  public static final String AD_STOP_MODE_PREFIX = AD_ARGUMENT_PREFIX + "StopMode=";
  public static final String AD_STOP_CLASS_PREFIX = AD_ARGUMENT_PREFIX + "StopClass=";
  public static final String AD_STOP_METHOD_PREFIX = AD_ARGUMENT_PREFIX + "StopMethod=";
  public static final String AD_STOP_PARAMS_PREFIX = AD_ARGUMENT_PREFIX + "StopParams=";

  private static final String DEFAULT_WIN_OS_ARCH = "x86";
  /**
   * Read once at class initialisation; a later change to the environment is not seen.
   */
  private static final String WINDOWS_ARCH = System.getenv().get("PROCESSOR_ARCHITECTURE");

  /**
   * An architecture of "AMD64" gives "prunsrv-amd64.exe"; when the variable is unset the name
   * falls back to "prunsrv-x86.exe".
   */
  public static final String AD_EXECUTABLE_NAME = "prunsrv-" + (WINDOWS_ARCH != null ? WINDOWS_ARCH.toLowerCase() : DEFAULT_WIN_OS_ARCH) + ".exe";
  public static final String AD_RELATIVE_TO_HOME_PATH = AppConstants.BIN_DIRECTORY + File.separator + AppConstants.TOOL_DIRECTORY + File.separator + AD_EXECUTABLE_NAME;
  /**
   * Same directory as AD_RELATIVE_TO_HOME_PATH but ending in a separator, ready for a file name to
   * be appended.
   */
  public static final String JAR_EXECUTOR_RELATIVE_TO_HOME_PATH = AppConstants.BIN_DIRECTORY + File.separator + AppConstants.TOOL_DIRECTORY + File.separator;
  public static final String BUNDLED_JRE_HOME_NAME = "jre";

  public static final String SC = "sc";
  /**
   * Subcommands of sc; "query" is what the stop command polls to see a service reach STOPPED.
   */
  public static final String SC_QC = "qc";
  public static final String SC_QUERY = "query";

  public static final String NATIVE_LIBRARY_NAME = "kernel32";

  /**
   * First word of every name produced by WindowsCommandHelper.generateServiceName.
   */
  public static final String SERVICE_NAME_PREFIX = "AppDynamics";

}
