package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.command.windows.AppServiceConstants;
import com.appdynamics.common.executor.standalone.ProxyMain;
import com.appdynamics.common.io.IoHelper;
import com.appdynamics.common.util.configuration.ConfigurationException;
import com.appdynamics.common.util.configuration.Sanitizer;
import com.appdynamics.common.util.var.SystemPropertyResolver;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common helper methods for Command implementations, this is where shared stuff like launching the sub-process is expected to go.
 */
public abstract class CommandHelper {

    private static final Logger log = LoggerFactory.getLogger(CommandHelper.class);

    // static only
    private CommandHelper() {
    }

    /**
     * Checks whether a file exists and is not a directory.
     *
     * @param path
     *            The File path pointing to a file.
     * @throws IllegalArgumentException
     *             If the path does not exist or points to a directory.
     */
    public static void checkFileExists(Path path) throws IllegalArgumentException {
        log.debug("Checking for the existence of [{}]", path.toString());
        // Files.exists follows symbolic links, so a link to a regular file passes. Readability is
        // not tested here.
        if (Files.exists(path) && !Files.isDirectory(path)) {
            // not a directory
            return;
        }
        throw new IllegalArgumentException("[" + path.toString() + "] is either a directory, does not exist or does not have read permissions");
    }

    /**
     * Read a properties file from a path relative to the working directory and parse into the {@code Properties} object.
     *
     * @param relativePropertyPath
     *            the relative property path
     * @return The {@code Properties} object from the parsed properties file.
     * @throws IOException
     *             If the properties file cannot be parsed.
     */
    public static Properties readProperties(String relativePropertyPath) throws IOException, IllegalArgumentException {
        // check if the properties file exists
        Path pathToProperties = Paths.get(relativePropertyPath);
        // A relative path is resolved against the JVM working directory, so the result depends on
        // where the tool was started.
        Path absolutePathToProperties = pathToProperties.toAbsolutePath();
        checkFileExists(absolutePathToProperties);
        return readProperties(absolutePathToProperties);
    }

    /**
     * Simply read the properties file and parse into the {@code Properties} object
     *
     * @param propertyPath
     *            path to the file
     * @return the parsed {@code Properties} object
     * @throws IOException
     *             If the properties file cannot be read.
     */
    public static Properties readProperties(Path propertyPath) throws IOException, IllegalArgumentException {
        log.debug("Loading properties file [{}]", propertyPath.toString());
        try (InputStream is = new FileInputStream(propertyPath.toFile())) {
            Properties p = new Properties();
            p.load(is);
            return p;

        } catch (FileNotFoundException ex) {
            // FileInputStream also throws FileNotFoundException for a directory or a file it
            // cannot open, so those cases land here as well.
            throw new IllegalArgumentException("[" + propertyPath.toString() + "] does not exist", ex);
        } catch (SecurityException ex) {
            throw new IllegalArgumentException("[" + propertyPath.toString() + "] does not have read permissions", ex);
        }
    }

    /**
     * Gets property key's value in a read properties object.
     *
     * @param properties
     *            The properties object.
     * @param key
     *            The key whose value is desired.
     * @return The parsed value.
     * @throws ConfigurationException
     *             If no value is set for key.
     */
    public static String readProperty(Properties properties, String key) throws ConfigurationException {
        // Whitespace-only values count as unset, and the returned value is trimmed.
        String value = StringUtils.trimToNull(properties.getProperty(key));
        log.debug("Property [{}] has value [{}]", key, value);
        if (value == null) {
            throw new ConfigurationException("Value not set for key [ " + key + "] in properties file");
        }
        return value;
    }

    public static String readLogPath(Properties properties) throws ConfigurationException {
        String logPath = StringUtils.trimToNull(properties.getProperty("ad.dw.log.path"));
        if (logPath == null) {
            throw new ConfigurationException("Value not set for key [ad.dw.log.path] in properties file");
        }
        // Keeps what follows the last "}" minus one separator character, e.g.
        // "${HOME}/logs/app.log" becomes "logs/app.log". Without "}" the trimmed value is returned
        // whole. A value ending in "}" gives "".
        int lastIndexOfSeparator = logPath.lastIndexOf("}");
        logPath = (lastIndexOfSeparator != -1) ? logPath.substring(Math.min(lastIndexOfSeparator + 2, logPath.length())) : logPath;
        log.debug("[{}] value [{}]", "ad.dw.log.path", logPath);
        return logPath;
    }

    /**
     * Gets the path to vm options properties file based on vm name.
     *
     * @param properties
     *            The properties object.
     * @param directoryPath
     *            The path to the directory from which option file is desired.
     * @return The path to vm options file.
     * @throws ConfigurationException
     *             If no value is set for key.
     */
    public static Path getPathToVmOptions(Properties properties, Path directoryPath) throws ConfigurationException {
        // Path.resolve makes an absolute name in the property replace directoryPath entirely.
        String vmOptionFileName = readProperty(properties, AppPropertyKeys.VM_OPTIONS);

        // the java option file resides inside the same directory as the
        // properties file
        return directoryPath.resolve(vmOptionFileName);
    }

    /**
     * Determines the path to JVM executable that is used to run the tool-executor.
     *
     * @return The path to JVM executable.
     * @throws ConfigurationException
     *             If java home is not configured.
     */
    public static String getJavaExecutablePath() throws ConfigurationException {
        // The child runs on the same Java runtime as this tool.
        String javaHomeDirectory = StringUtils.trimToNull(System.getProperty(AppConstants.JAVA_HOME));
        log.debug("Java home directory [{}]", javaHomeDirectory);
        if (javaHomeDirectory == null) {
            throw new ConfigurationException("Java home not found");
        }
        // Joined by string concatenation, not Path.resolve, so no separator is added between the
        // home directory and BIN_JAVA.
        String javaExecutable = javaHomeDirectory + AppConstants.BIN_JAVA;
        // check if java executable exists
        checkFileExists(Paths.get(javaExecutable));
        log.debug("Java executable [{}]", javaExecutable);
        return javaExecutable;
    }

    /**
     * Gets the path to Apache Daemons jsvc executable.
     *
     * @return The path to Apache Daemons jsvc executable.
     */
    public static Path getPathToApacheDaemonsExecutor() {
        Path pathToHomeDir = getPathToHomeDir();
        // check if apache executable exists
        Path pathToApacheDaemonsExecutor = pathToHomeDir.resolve(AppServiceConstants.AD_RELATIVE_TO_HOME_PATH);
        checkFileExists(pathToApacheDaemonsExecutor);
        log.debug("Path to Apache Daemons executor [{}]", pathToApacheDaemonsExecutor);
        return pathToApacheDaemonsExecutor;
    }

    /**
     * Returns the application home directory, either the overridden one or the one two levels above the tool-executor.jar file.
     *
     * @return The absolute path to the application home directory.
     * @throws IllegalArgumentException
     *             If the home directory cannot be determined or does not exist.
     */
    public static Path getPathToHomeDir() {
        String appHomeDir = SystemPropertyResolver.INSTANCE.resolve("APPLICATION_HOME");
        // An empty value counts as no override. A whitespace-only value is not trimmed and is
        // taken as a path.
        appHomeDir = Strings.emptyToNull(appHomeDir);
        Path pathToHomeDir;
        if (appHomeDir != null) {
            log.info("[{}] has been overridden to [{}]", "APPLICATION_HOME", appHomeDir);
            // take the override too at face-value
            pathToHomeDir = Paths.get(appHomeDir);

            // A relative override is resolved against the working directory.
            File fileOfHomeDir = pathToHomeDir.toAbsolutePath().toFile();
            if (!fileOfHomeDir.exists() || !fileOfHomeDir.isDirectory()) {
                throw new IllegalArgumentException("The Application home directory has been overridden to [" + fileOfHomeDir.toString()
                        + " but it does not seem to exist or is not an accessible directory");
            }
        } else {

            // Lets figure out the jar directory from an insider's point
            // of view
            String pathToProxyMain = ProxyMain.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            String libDir;
            try {
                // The code source location is a URL path, so characters like spaces arrive
                // percent-encoded as %20. URLDecoder also turns '+' into a space.
                libDir = URLDecoder.decode(pathToProxyMain, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException("The directory that is supposed to contain the libraries is invalid [" + pathToProxyMain + ']');
            }
            Path pathToToolDir = IoHelper.createOsSpecificPath(libDir);

            // The location is the jar itself: its parent is the library directory and the
            // grandparent is home, e.g. "/opt/app/lib/tool-executor.jar" gives "/opt/app".
            Path pathToBinDir = (pathToToolDir == null) ? null : pathToToolDir.getParent();
            pathToHomeDir = (pathToBinDir == null) ? null : pathToBinDir.getParent();
            // Null when the jar sits at the filesystem root or directly under it.
            if (pathToHomeDir == null) {
                throw new IllegalArgumentException("[tool-executor.jar] was expected to be under [lib] directory");
            }
        }
        log.debug("Application home directory appears to be [{}]", pathToHomeDir);
        // Made absolute here because the override branch may hold a relative path.
        return pathToHomeDir.toAbsolutePath();
    }

    /**
     * Gets the path to the conf/ directory of deployment.
     *
     * @return The path to the conf/ directory.
     */
    public static Path getPathToConfDir() {
        // get the conf directory of the install
        Path pathToHomeDir = getPathToHomeDir();
        Path pathToConfDir = pathToHomeDir.resolve(AppConstants.CONF_DIRECTORY + File.separator);
        // conf must exist as a directory directly under home, otherwise IllegalArgumentException
        // is thrown.
        if (!Files.exists(pathToConfDir) || !Files.isDirectory(pathToConfDir)) {
            throw new IllegalArgumentException("[" + pathToConfDir.toString() + "] is either a file or does not exist");
        }
        return pathToConfDir;
    }

    /**
     * Adds vm options as sub-process arguments to javaExecutor along with path to this tool's installation directory.
     *
     * @param properties
     *            The properties of the current object
     * @param homeDir
     *            The installation directory for this tool
     * @param pathToVmOptions
     *            The properties path for the vm options
     * @param commandLineArguments
     *            The sub-process argument list to be added to
     */
    public static void addVmOptions(Properties properties, Path pathToVmOptions, Path homeDir, List<String> commandLineArguments) throws IOException {
        String maxHeapSize = StringUtils.trimToNull(properties.getProperty(AppPropertyKeys.MAX_HEAP_SIZE));
        if (maxHeapSize == null) {
            throw new ConfigurationException("Value not set for key [" + AppPropertyKeys.MAX_HEAP_SIZE + "] in properties file");
        }

        String minHeapSize = StringUtils.trimToNull(properties.getProperty(AppPropertyKeys.MIN_HEAP_SIZE));
        if (minHeapSize == null) {
            throw new ConfigurationException("Value not set for key [" + AppPropertyKeys.MIN_HEAP_SIZE + "] in properties file");
        }

        // Heap flags precede the options-file lines. Values are copied verbatim, e.g. "512m" gives
        // "-Xmx512m".
        commandLineArguments.add(AppConstants.XMX + maxHeapSize);
        commandLineArguments.add(AppConstants.XMS + minHeapSize);

        // add vm options
        List<String> lines = Files.readAllLines(pathToVmOptions, StandardCharsets.UTF_8);
        String logGcLine = null;
        // Each line is passed verbatim as one argument, untrimmed, so a blank line becomes an
        // empty argument.
        for (String line : lines) {
            commandLineArguments.add(line);
            // Matched case-sensitively; if several lines match, the last one wins.
            if (line.startsWith(AppConstants.XLOGGC)) {
                logGcLine = line;
            }
            // Heap sizes come only from the properties file, so any -Xms or -Xmx line in any
            // letter case is rejected. By then the heap flags and all earlier lines are already in
            // commandLineArguments.
            String lowerCase = line.toLowerCase();
            if (lowerCase.startsWith(AppConstants.XMS.toLowerCase())) {
                throw new ConfigurationException("Heap size [" + AppConstants.XMS + "] is set both in [" + pathToVmOptions.toString()
                        + "] file and properties file");
            }
            if (lowerCase.startsWith(AppConstants.XMX.toLowerCase())) {
                throw new ConfigurationException("Heap size [" + AppConstants.XMX + "] is set both in [" + pathToVmOptions.toString()
                        + "] file and properties file");
            }
        }

        Path logDirToCreate = null;
        if (logGcLine == null) { // if -Xloggc key is missing, set it to
            // logs/process-gc.log
            String processName = StringUtils.trimToNull(properties.getProperty(AppPropertyKeys.PROCESS_NAME));
            processName = Sanitizer.sanitizeForJavaName(processName);

            // For process name "agent" this becomes "<home>/logs/agent-gc.log", using the platform
            // separator.
            String gcLogFilePath = AppConstants.LOGS_DIRECTORY + File.separator + processName + AppConstants.GC_LOGS_SUFFIX;
            String gcLogFileFullPathStr = homeDir.resolve(gcLogFilePath).toString();
            Path gcLogFileFullPath = Paths.get(gcLogFileFullPathStr).toAbsolutePath();
            log.debug("Value for key [{}] is missing. Setting to default value [{}]", AppConstants.XLOGGC, gcLogFileFullPathStr);
            commandLineArguments.add(AppConstants.XLOGGC + escapePath(gcLogFileFullPathStr));

            logDirToCreate = gcLogFileFullPath.getParent();
        } else {
            // gc log path is set, it should be -Xloggc:/path/to/file
            String[] array = logGcLine.split(AppConstants.XLOGGC_SEPARATOR, 2);
            if (array.length > 1) {
                String logGcValue = StringUtils.trimToNull(array[1]);
                if (logGcValue != null) {
                    // A relative value is resolved against this process's working directory to
                    // find the folder to create.
                    Path gcLogFilePath = Paths.get(logGcValue).toAbsolutePath();
                    logDirToCreate = gcLogFilePath.getParent();
                }
            }
            // Also reached when the value is blank or has no parent directory, such as a
            // filesystem root.
            if (logDirToCreate == null) {
                throw new ConfigurationException("[" + AppConstants.XLOGGC + "] key exists in [" + pathToVmOptions.toString()
                        + "] file but value is not set");
            }
        }

        // Add home directory of the install as a system property
        // This is used to enable correct lookup of conf/ directory in program
        commandLineArguments.add(appHomeSystemProperty(homeDir));

        // Create the gc log directory if it is missing
        if (logDirToCreate != null) {
            // Runs after all validation, so a configuration error leaves nothing created. Existing
            // directories are left as they are.
            Files.createDirectories(logDirToCreate);
        }
    }

    /**
     * Gets the line to enable homeDir as a system property, which is used to enable correct lookup of conf/ directory in program.
     *
     * @param homeDir
     *            The home directory of the install
     * @return The line to enable homeDir as a system property.
     */
    public static String appHomeSystemProperty(Path homeDir) {
        return "-DAPPLICATION_HOME=" + escapePath(homeDir.toAbsolutePath().toString());
    }

    /**
     * Escapes path with quotes.
     *
     * @param path
     *            The path
     * @return The escaped path.
     */
    public static String escapePath(String path) {
        // Non-Windows paths are wrapped in double quotes, e.g. /opt/app becomes "/opt/app". On
        // Windows the path is returned unchanged.
        return SystemUtils.IS_OS_WINDOWS ? path : '"' + path + '"';
    }

    /**
     * Adds the property path and yml path (if present) to the command line argument.
     *
     * @param propertyPath
     *            The path to property file
     * @param ymlPath
     *            The optional path to dropwizard yml file
     * @param commandLineArguments
     *            The command line argument of tool-executor.
     */
    public static void addCommandLineArguments(Path propertyPath, Optional<Path> ymlPath, List<String> commandLineArguments) {
        // The property path always goes first as -p; -y follows only when a yml path is given.
        commandLineArguments.add(AppConstants.PROPERTIES_FLAG_SHORT);
        commandLineArguments.add(escapePath(propertyPath.toString()));

        if (ymlPath.isPresent()) {
            commandLineArguments.add(AppConstants.YML_FLAG_SHORT);
            commandLineArguments.add(escapePath(ymlPath.get().toString()));
        }
    }

    /**
     * Returns an array of paths, where each path is pointing to a properties file in conf/ directory.
     *
     * @return The array of paths where each path is pointing to a properties file in conf/ directory.
     */
    public static Path[] getPropertiesFilesInConfDir() {
        File confDir = getPathToConfDir().toFile();
        File[] propertiesFiles = confDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // The suffix match ignores case, so "AGENT.PROPERTIES" is included.
                return name.toLowerCase().endsWith(AppConstants.PROPERTIES_EXTENSION);
            }
        });
        // listFiles returns null when conf cannot be listed. The order of the returned files is
        // not defined.
        if (propertiesFiles == null) {
            return new Path[0];
        }
        Path[] pathToPropertiesFiles = new Path[propertiesFiles.length];
        int index = 0;
        for (File propertiesFile : propertiesFiles) {
            pathToPropertiesFiles[index++] = propertiesFile.toPath();
        }
        return pathToPropertiesFiles;
    }

    /**
     * Finds the conf/ entry whose name before ".properties" equals the pid file's name before
     * ".id".
     */
    public static File getRelatedPropertiesFile(File pidFile, int pid, Path confDir) {
        String pidFileName = pidFile.getName();
        int posOfExtension = pidFileName.indexOf(AppConstants.PID_EXTENSION);
        // "agent.id" gives "agent". indexOf takes the first ".id". A name without ".id" gives "",
        // which matches any entry whose name lacks ".properties" or starts with it.
        final String pidFileNameMinusExtension = (posOfExtension > -1) ? pidFileName.substring(0, posOfExtension) : "";

        final AtomicReference<File> propertiesFileOfPidRef = new AtomicReference<>();
        try {
            // Depth 1 visits only the direct entries of confDir. At that depth subdirectories are
            // also passed to visitFile, so a directory named like a properties file can match too.
            Files.walkFileTree(confDir, ImmutableSet.<FileVisitOption> of(), 1, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                    File file = path.toFile();
                    String name = file.getName();
                    int posOfExtension = name.indexOf(AppConstants.PROPERTIES_EXTENSION);
                    final String processName = (posOfExtension > -1) ? name.substring(0, posOfExtension) : "";
                    if (processName.equals(pidFileNameMinusExtension)) {
                        log.info("Found file [{}] from which pid [{}] could have originated", file.getAbsolutePath(), pid);
                        propertiesFileOfPidRef.set(file);
                        return FileVisitResult.TERMINATE;
                    }
                    return FileVisitResult.CONTINUE;
                }

            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Null when no entry matches; pid is used only in the log message.
        return propertiesFileOfPidRef.get();
    }

    /**
     * Expects one pid per line. Blank lines are skipped and surrounding whitespace is trimmed. An
     * empty file yields an empty list, and a line such as "12 34" fails the whole read.
     */
    public static List<Integer> readPidsFromFile(Path pathToFile) {
        try {
            List<String> lines = Files.readAllLines(pathToFile, StandardCharsets.UTF_8);
            List<Integer> pids = new ArrayList<>(lines.size());
            for (String line : lines) {
                line = StringUtils.trimToNull(line);
                if (line == null) {
                    continue;
                }

                try {
                    pids.add(Integer.parseInt(line));
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Invalid process id [" + line + "]", ex);
                }
            }

            return pids;
        } catch (NoSuchFileException ex) {
            throw new IllegalArgumentException("[" + pathToFile + "] does not exist", ex);
        } catch (SecurityException ex) {
            throw new IllegalArgumentException("[" + pathToFile + "] does not have read permissions", ex);
        } catch (IOException ex) {
            throw new RuntimeException("Could not read [" + pathToFile + "]", ex);
        }
    }

    public static String escapeValue(String value) {
        // Null and empty values pass through unchanged. A value already wrapped in quotes is not
        // quoted again, and a lone '"' counts as wrapped.
        if (value == null || value.isEmpty() || isEscaped(value)) {
            return value;
        }
        return '\"' + value + '\"';
    }

    private static boolean isEscaped(String value) {
        return value.startsWith("\"") && value.endsWith("\"");
    }
}
