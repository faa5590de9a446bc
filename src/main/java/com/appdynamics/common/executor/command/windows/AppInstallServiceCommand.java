/*
 * Builds and runs the command line that installs the application as a Windows service, using the
 * service executor executable, the application's properties file and fixed constants. execute
 * checks that the properties, VM options, executor and thin jar exist, then calls the private add
 * helpers. Each helper appends to the shared commandLineArguments list, so the order of calls in
 * execute is the order of arguments on the command line. The finished list is either handed to
 * SubProcessManager or, for a dry run, only logged as one joined string.
 */
package com.appdynamics.common.executor.command.windows;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Command;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.command.AppConstants;
import com.appdynamics.common.executor.command.AppPropertyKeys;
import com.appdynamics.common.executor.command.AppStopOptions;
import com.appdynamics.common.executor.command.CommandHelper;
import com.appdynamics.common.executor.command.SubProcessManager;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppInstallServiceCommand implements Command {

  private final static Logger log = LoggerFactory.getLogger(AppInstallServiceCommand.class);

  private static final AppInstallServiceOptions INSTALL_OPTIONS = new AppInstallServiceOptions();

  private final String thinJarName;
  private final String mainClassName;
  /**
   * Filled in call order by execute and the add helpers; the executable path is always the first
   * element, followed by the install arguments.
   */
  private final List<String> commandLineArguments;

  public AppInstallServiceCommand(String thinJarName, String mainClassName) {
    this.thinJarName = thinJarName;
    this.mainClassName = mainClassName;
    this.commandLineArguments = new ArrayList<>();
  }

  @Override
  public Options getOptions() {
    return INSTALL_OPTIONS;
  }

  @Override
  public void execute(Arguments arguments) {
    AppInstallServiceOptions.ParsedArguments parsedArguments = INSTALL_OPTIONS.parse(arguments);
    try {
      Path pathToProperties = Paths.get(parsedArguments.getPathToProperties());
      Path absolutePathToProperties = pathToProperties.toAbsolutePath();
      // Existence is checked on the absolute path but the file is read through the path as given;
      // both resolve against the same working directory.
      CommandHelper.checkFileExists(absolutePathToProperties);
      Properties appProperties = CommandHelper.readProperties(pathToProperties);
      Path pathToConfDir = CommandHelper.getPathToConfDir();
      Path homeDir = CommandHelper.getPathToHomeDir();

      Path pathToApacheDaemons = CommandHelper.getPathToApacheDaemonsExecutor();
      Path pathToExecutorJar =
          homeDir.resolve(AppServiceConstants.JAR_EXECUTOR_RELATIVE_TO_HOME_PATH + thinJarName);
      // The VM options file location comes from the properties and the conf directory, so it is
      // known only after the properties are read.
      Path pathToVmOptions = CommandHelper.getPathToVmOptions(appProperties, pathToConfDir);

      // Verify that all required files exist
      CommandHelper.checkFileExists(pathToVmOptions);
      CommandHelper.checkFileExists(pathToApacheDaemons);
      CommandHelper.checkFileExists(pathToExecutorJar);

      // Start command line arguments
      commandLineArguments.add(pathToApacheDaemons.toAbsolutePath().toString());

      // Read process name from properties
      String processName = CommandHelper.readProperty(appProperties, AppPropertyKeys.PROCESS_NAME);

      // Do some simple check to generate a proper service name
      String serviceName = WindowsCommandHelper.generateServiceName(processName);

      log.debug("Service name [{}]", serviceName);

      addInstallArguments(pathToApacheDaemons, serviceName);

      boolean isVerboseLog = parsedArguments.isVerboseLog();

      addLogArguments(homeDir, processName, appProperties, isVerboseLog);

      // First check if the jre is bundled with the full distributions
      boolean jreBundled = addJreBundled();

      // Add classpath pointing to the executor jar
      commandLineArguments.add(AppServiceConstants.AD_CLASSPATH_PREFIX + (jreBundled ? AppConstants.DOUBLE_QUOTE + pathToExecutorJar.toString() + AppConstants.DOUBLE_QUOTE : pathToExecutorJar.toString()));

      // The same mode is passed to both the start and the stop arguments, so the service starts
      // and stops the same way: the java mode when a bundled JRE was found, the JVM mode
      // otherwise.
      String javaMode = jreBundled ? AppServiceConstants.AD_JAVA_MODE : AppServiceConstants.AD_JVM_MODE;

      // Add start arguments
      addStartArguments(absolutePathToProperties.toString(), javaMode, isVerboseLog, parsedArguments.isAutoStart());

      // Add stop arguments
      addStopArguments(processName, javaMode);

      // Add command line vm args
      commandLineArguments.add(addVmOptions(appProperties, pathToVmOptions, homeDir));


      final String applicationHomeArgKey = "APPLICATION_HOME";
      final String applicationHomeArgValue = homeDir.toString();
      // With home C:\app this gives the environment prefix followed by APPLICATION_HOME=C:\app, so
      // the running service can find its home directory.
      final String applicationHomeArg =
          AppServiceConstants.AD_ENV_ARGS_PREFIX + applicationHomeArgKey + AppConstants.EQUAL + applicationHomeArgValue;
      commandLineArguments.add(applicationHomeArg);

      final String serviceDescription = AppServiceConstants.AD_DESCRIPTION_PREFIX + "Located at: " + applicationHomeArgValue;
      commandLineArguments.add(serviceDescription);

      // The joined string is only logged for a dry run; a real run passes the list itself, so an
      // element containing spaces stays one argument.
      String finalCommandLine = Joiner.on(" ").join(commandLineArguments);

      String dryRunFlag = parsedArguments.getDryRun();
      // A non-empty dry-run flag means nothing is executed, and the flag's own text is printed in
      // front of the command line.
      if (StringUtils.isEmpty(dryRunFlag)) {
        executeCommand(commandLineArguments);
      } else {
        log.info("Program can be run using\n\n" + parsedArguments.getDryRun() + "{}", finalCommandLine);
      }
    } catch (IOException | IllegalArgumentException ex) {
      // IO failures and bad arguments from the helpers surface as an unchecked exception, so
      // execute declares no checked exceptions.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Runs the executor with the list exactly as assembled, one element per process argument.
   */
  void executeCommand(List<String> commandLineArguments) {
    SubProcessManager.execute(commandLineArguments);
  }

  private void addInstallArguments(Path pathToApacheDaemonsExecutor, String serviceName) {
    // The service name follows the install flag, and the next element repeats the executor's
    // absolute path after its own prefix.
    commandLineArguments.add(AppServiceConstants.AD_INSTALL_ARG_PREFIX + AppServiceConstants.AD_ARGUMENT_FLAG + serviceName);
    commandLineArguments.add(AppServiceConstants.AD_INSTALL_PREFIX + pathToApacheDaemonsExecutor.toAbsolutePath().toString());
  }

  private void addLogArguments(Path homeDir, String processName, Properties p, boolean isVerboseLog) throws IOException {
    // Verbose logging forces DEBUG, otherwise the level comes from the properties
    final String logLevel = isVerboseLog ? "DEBUG" : CommandHelper.readProperty(p, "ad.dw.log.level");
    final String logValue = CommandHelper.readLogPath(p);

    // Path.resolve returns logValue itself when it is absolute; a relative value ends up under the
    // home directory.
    Path logPath = homeDir.resolve(logValue);

    final String serviceSuffix = "-service";
    final DateTime now = new DateTime();
    // Month and day are zero-padded, so month 3 and day 5 become "03" and "05". The date is taken
    // at install time, so the name stays fixed for the life of the service, and stdout and stderr
    // both go to this one file.
    final Path stdoutPath = logPath.resolve(processName + serviceSuffix + "."
        + now.getYear() + "-"
        + String.format("%02d", now.getMonthOfYear()) + "-"
        + String.format("%02d", now.getDayOfMonth()) + AppServiceConstants.AD_LOG_SUFFIX);
    log.debug("Log folder [{}]", logPath);

    commandLineArguments.add(AppServiceConstants.AD_LOG_LEVEL_PREFIX + logLevel);
    commandLineArguments.add(AppServiceConstants.AD_LOG_PREFIX + processName + serviceSuffix);
    commandLineArguments.add(AppServiceConstants.AD_LOG_PATH + logPath.toString());
    commandLineArguments.add(AppServiceConstants.AD_STDOUT_PREFIX + stdoutPath.toString());
    commandLineArguments.add(AppServiceConstants.AD_STD_ERROR_PREFIX + stdoutPath.toString());
  }

  /**
   * Looks for the bundled JRE first under the home directory, then under its parent. Only when one
   * is found does it add the Java home argument with that location. The return value tells execute
   * whether to quote the classpath and which mode to use.
   */
  private boolean addJreBundled() {
    boolean jreBundled = false;
    final Path pathToHomeDir = CommandHelper.getPathToHomeDir();
    String bundledJrePath = pathToHomeDir.toString() + File.separator
      + AppServiceConstants.BUNDLED_JRE_HOME_NAME;
    final File jreFile = new File(bundledJrePath);
    if (jreFile.exists()) {
      jreBundled = true;
    }
    // If not found, try the parent folder
    Path pathToHomeParentDir;
    // getParent returns null when home is a filesystem root, which skips the second lookup. If
    // that lookup fails too, bundledJrePath still holds the parent path, but it is not used.
    if (!jreBundled && (pathToHomeParentDir = pathToHomeDir.getParent()) != null) {
      bundledJrePath = pathToHomeParentDir.toString() + File.separator
        + AppServiceConstants.BUNDLED_JRE_HOME_NAME;
      final File jreFile2 = new File(bundledJrePath);
      if (jreFile2.exists()) {
        jreBundled = true;
      }
    }
    if (jreBundled) {
      // Point the service at the bundled JRE
      commandLineArguments.add(AppServiceConstants.AD_JAVA_HOME_PREFIX + bundledJrePath);
    }
    return jreBundled;
  }

  private void addStartArguments(String pathToProperties, String startMode, boolean isVerboseLog, boolean autoStart) {
    // Add startup arguments
    // Automatic: Auto
    // Manual: Start manually
    commandLineArguments.add(AppServiceConstants.AD_STARTUP_PREFIX + (autoStart ? AppServiceConstants.AD_AUTOMATIC_STARTUP : AppServiceConstants.AD_MANUAL_STARTUP));
    commandLineArguments.add(AppServiceConstants.AD_START_MODE_PREFIX + startMode);
    commandLineArguments.add(AppServiceConstants.AD_START_CLASS_PREFIX + AppServiceConstants.THIN_JAR_MAIN_CLASS);
    commandLineArguments.add(AppServiceConstants.AD_START_METHOD_PREFIX + AppServiceConstants.AD_START_AND_STOP_METHOD_VALUE);
    // Build logging arguments
    String logLevelArg = "-PMlog.level=" + (isVerboseLog ? "DEBUG" : "INFO");
    // The start parameters are joined with the argument separator: the run-service option name,
    // the short properties flag, the absolute properties path, the main class name and a log level
    // argument. These carry the properties path and class name that AppRunServiceInternalCommand
    // parses when the service starts.
    String startParams = AppRunServiceInternalOptions.OPTION_NAME
        + AppServiceConstants.AD_ARGUMENT_SEPARATOR
        + AppConstants.PROPERTIES_FLAG_SHORT
        + AppServiceConstants.AD_ARGUMENT_SEPARATOR
        + pathToProperties
        + AppServiceConstants.AD_ARGUMENT_SEPARATOR
        + mainClassName
        + AppServiceConstants.AD_ARGUMENT_SEPARATOR
        + logLevelArg;
    log.debug("Start arguments [{}]", startParams);
    commandLineArguments.add(AppServiceConstants.AD_START_PARAMS_PREFIX + startParams);
  }

  private void addStopArguments(String processName, String stopMode) {
    commandLineArguments.add(AppServiceConstants.AD_STOP_MODE_PREFIX + stopMode);
    commandLineArguments.add(AppServiceConstants.AD_STOP_CLASS_PREFIX + AppServiceConstants.THIN_JAR_MAIN_CLASS);
    commandLineArguments.add(AppServiceConstants.AD_STOP_METHOD_PREFIX + AppServiceConstants.AD_START_AND_STOP_METHOD_VALUE);
    // Tells the stop command which pid file to use, named from the process name plus the PID
    // extension.
    String stopParams = AppStopOptions.OPTION_NAME + AppServiceConstants.AD_ARGUMENT_SEPARATOR
                // The pid file is using the following convention: ad.process.name + ".id"
                + (processName + AppConstants.PID_EXTENSION);
    log.debug("Stop arguments [{}]", stopParams);
    commandLineArguments.add(AppServiceConstants.AD_STOP_PARAMS_PREFIX + stopParams);
  }

  /**
   * CommandHelper fills the list from the properties, the VM options file and the home directory.
   * The list is then joined with the argument separator behind one prefix, so all JVM options form
   * a single element. An empty list gives just the prefix.
   */
  String addVmOptions(Properties p, Path pathToVmOptions, Path homeDir) throws IOException {
    List<String> jvmArguments = new ArrayList<>();
    CommandHelper.addVmOptions(p, pathToVmOptions, homeDir, jvmArguments);
    return AppServiceConstants.AD_JVM_ARGS_PREFIX + Joiner.on(AppServiceConstants.AD_ARGUMENT_SEPARATOR).join(jvmArguments);
  }
}
