/*
 * Builds and launches a Java command for an application process described by a properties file.
 * execute reads the properties, finds the conf and home directories, the VM options file and, when
 * addYmlToArguments allows, a YAML file named after the process. With the force-start option it
 * first stops any instance recorded in the pid file. It then fills commandLineArguments in a fixed
 * order: java executable, system properties, VM options, classpath, main class and program
 * arguments. With a dry-run separator it logs the joined line instead of starting anything.
 */
package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Options;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppStartCommand implements AppCommand {
    private static final Logger log = LoggerFactory.getLogger(AppStartCommand.class);

    /**
     * Shared by every instance; getOptions hands it out and execute uses it to parse arguments.
     */
    public static final AppStartOptions START_OPTIONS = new AppStartOptions();

    /**
     * Filled by execute and addSystemProperties; its order is the order of the final command line.
     */
    private final List<String> commandLineArguments = new ArrayList<>();

    private final String mainClassName;

    /**
     * Stays null until execute runs; it keeps the path as given, before it is made absolute.
     */
    private Path pathToProperties;


    public AppStartCommand(String mainClassName) {
        this.mainClassName = mainClassName;
    }

    @Override
    public boolean addYmlToArguments() {
        //default add
        return true;
    }

    @Override
    public Options getOptions() {
        return START_OPTIONS;
    }

    @Override
    public void execute(Arguments arguments) {
        AppStartOptions.ParsedArguments parsedArguments = START_OPTIONS.parse(arguments);

        try {
            this.pathToProperties = Paths.get(parsedArguments.getPathToProperties());
            Path absolutePathToProperties = pathToProperties.toAbsolutePath();
            // Missing inputs fail here, before anything is stopped or launched.
            CommandHelper.checkFileExists(absolutePathToProperties);

            Properties appProperties = CommandHelper.readProperties(absolutePathToProperties);
            // The process name picks both the YAML file and the pid file used for force start.
            String processName = CommandHelper.readProperty(appProperties, AppPropertyKeys.PROCESS_NAME);

            Path pathToConfDir = CommandHelper.getPathToConfDir();
            Path pathToHomeDir = CommandHelper.getPathToHomeDir();
            Path pathToVmOptions = CommandHelper.getPathToVmOptions(appProperties, pathToConfDir);

            Path pathToYml = null;
            if (addYmlToArguments()) {
                pathToYml = pathToConfDir.resolve(processName + AppConstants.YML_EXTENSION);
                CommandHelper.checkFileExists(pathToYml);
            }

            CommandHelper.checkFileExists(pathToVmOptions);


            // Stopping runs before the command is built, so an old instance is gone before the new
            // one starts.
            if (parsedArguments.isForceStart()) {
                //Checks if a process is already running.
                //If it's running, it will attempt to kill it
                forceStopIfRunning(processName, pathToHomeDir);
            }

            String classPath = CommandHelper.escapePath(readClassPath(pathToHomeDir));

            // A dry run leaves out the java executable, so the logged line starts with the JVM
            // arguments.
            if (StringUtils.isEmpty(parsedArguments.getDryRun())) {
                commandLineArguments.add(CommandHelper.getJavaExecutablePath());
            }

            Properties systemProperties = parsedArguments.toProperties();

            if (systemProperties.size() > 0) {
                //check if the dry run separator is in the properties
                checkForDryRunSeparator(parsedArguments.getSystemProperties(), parsedArguments.getDryRun());
                //override any preexisting values
                appProperties.putAll(systemProperties);
                addSystemProperties(systemProperties);
            }

            CommandHelper.addVmOptions(appProperties, pathToVmOptions, pathToHomeDir, commandLineArguments);

            commandLineArguments.add(AppConstants.CLASSPATH);
            commandLineArguments.add(classPath);
            commandLineArguments.add(mainClassName);

            // Program arguments go last, after the main class, so the JVM hands them to the
            // application.
            CommandHelper.addCommandLineArguments(absolutePathToProperties, Optional.fromNullable(pathToYml), commandLineArguments);

            if (StringUtils.isEmpty(parsedArguments.getDryRun())) {
                executeCommand(commandLineArguments);
            } else {
                // With separator "|" and arguments [-Dx=1, -cp, lib] the line becomes
                // "-Dx=1|-cp|lib"; the log puts one more separator in front of it.
                String finalCommandLine = Joiner.on(parsedArguments.getDryRun())
                    .join(commandLineArguments);
                log.info("Program arguments:\n\n" + parsedArguments.getDryRun() + "{}", finalCommandLine);
            }
        } catch (IOException | IllegalArgumentException ex) {
            // IOException and IllegalArgumentException, including the separator check, reach the
            // caller unchecked.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Given the home directory path build the class path of the lib directory
     *
     */
    private static String readClassPath(Path pathToHomeDirectory) {
        // The home path and LIB_PATH_ALL are joined as plain strings, so any separator between
        // them comes from the constant.
        String classPath = pathToHomeDirectory.toString() + AppConstants.LIB_PATH_ALL;

        log.debug("Class path lib directory [{}]", classPath);

        return classPath;
    }

    /**
     * Each entry becomes JVM_SYS_PROPERTY_PREFIX + key + EQUAL + escaped value; values are cast to
     * String, and the order follows Properties iteration, not input order.
     */
    private void addSystemProperties(final Properties systemProperties) {
        for(Map.Entry<Object, Object> property : systemProperties.entrySet()) {
            String escapedValue = CommandHelper.escapeValue((String) property.getValue());

            commandLineArguments.add(AppConstants.JVM_SYS_PROPERTY_PREFIX + property.getKey() + AppConstants.EQUAL + escapedValue);
        }
    }

    void executeCommand(List<String> commandLineArguments) {
        // Paths and values are quoted for a shell, so outside Windows a shell takes the quotes
        // off, as it does for the dry-run line.
        SubProcessManager.execute(SystemUtils.IS_OS_WINDOWS ? commandLineArguments
            : Arrays.asList("/bin/sh", "-c", "exec " + Joiner.on(' ').join(commandLineArguments)));
    }

    /**
     * The pid file is home/<processName> plus PID_EXTENSION; it is absolute, so AppStopCommand's
     * resolve keeps it as is. A missing file or a directory means nothing is stopped.
     */
    protected void forceStopIfRunning(String processName, Path homeDir) {
        AppStopCommand stopCommand = getAppStopCommand();
        Path pidFile = homeDir.resolve(processName + AppConstants.PID_EXTENSION);

        if (Files.exists(pidFile) && !Files.isDirectory(pidFile)) {
            // Builds the same arguments a user would type: the stop keyword, the force flag and
            // the pid file, with the default wait.
            Arguments stopArguments = new Arguments(AppStopOptions.OPTION_NAME, AppConstants.FORCE_STOP_FLAG, pidFile.toString());

            stopCommand.execute(stopArguments);
        }
    }

    /**
     * Factory for the stop command; subclasses can return a different instance.
     */
    protected AppStopCommand getAppStopCommand() {
        return new AppStopCommand();
    }

    /**
     * Checks the raw property strings, because a value that contains the separator would blur
     * where one argument ends in the logged line.
     */
    private static void checkForDryRunSeparator(List<String> properties, String dryRun) {
        //no separator to check when not a dry run
        if (StringUtils.isEmpty(dryRun)) {
            return;
        }
        for (String property : properties) {
            if (property.contains(dryRun)) {
                throw new IllegalArgumentException("Property [" + property + "] should not contain dry run separator [" + dryRun + "]");
            }
        }
    }


    @Override
    public String toString() {
        return "AppStartCommand(commandLineArguments=" + this.getCommandLineArguments() + ", mainClassName=" + this.getMainClassName() + ", pathToProperties=" + this.getPathToProperties() + ")";
    }

    /**
     * Returns the field itself, so callers see and can change the list execute built.
     */
    public List<String> getCommandLineArguments() {
        return this.commandLineArguments;
    }

    public String getMainClassName() {
        return this.mainClassName;
    }

    public Path getPathToProperties() {
        return this.pathToProperties;
    }
}
