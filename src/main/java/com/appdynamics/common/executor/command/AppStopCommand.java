/*
 * Stops processes whose ids are stored in pid files. execute resolves the named files against the
 * application home, or takes every file there with the pid extension, then stopProcess reads each
 * file's ids and stops them one by one. A graceful stop can be followed by a forced one. A file is
 * deleted only after all its ids are stopped. Failures from each file gather as suppressed
 * exceptions in one RuntimeException thrown at the end.
 */
package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Command;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.util.exception.Exceptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.process.PidProcess;
import org.zeroturnaround.process.ProcessUtil;
import org.zeroturnaround.process.Processes;

public class AppStopCommand implements Command {
    private static final Logger log = LoggerFactory.getLogger(AppStopCommand.class);

    private static final AppStopOptions STOP_OPTIONS = new AppStopOptions();

    @Override
    public Options getOptions() {
        return STOP_OPTIONS;
    }

    @Override
    public void execute(Arguments arguments) {
        AppStopOptions.ParsedArguments parsedArguments = STOP_OPTIONS.parse(arguments);

        final List<String> inputArguments = parsedArguments.getArguments();
        int gracefulStopWaitSecs = parsedArguments.getGracefulStopWaitSecs();
        // A wait of zero or less becomes 1 second, because stopProcess rejects waits that are not
        // positive; for example -w 0 waits 1 second.
        gracefulStopWaitSecs = gracefulStopWaitSecs > 0 ? gracefulStopWaitSecs : 1;

        boolean isForceStop = parsedArguments.isForceStop();
        Path[] pidFilePaths = null;

        Path pathToApplicationHome = getPathToApplicationHome();

        if (inputArguments != null && inputArguments.size() > 0) {
            pidFilePaths = new Path[inputArguments.size()];

            int index = 0;
            for (String argument : inputArguments) {
                // Relative names land under the home directory; an absolute path is kept, since
                // Path.resolve returns it unchanged.
                pidFilePaths[index++] = pathToApplicationHome.resolve(argument);
            }
        } else {
            pidFilePaths = getPidFiles(pathToApplicationHome);
        }

        stopAllProcesses(gracefulStopWaitSecs, isForceStop, pidFilePaths);
    }

    /**
     * An empty array stops nothing and throws nothing; a failure in one file does not keep the
     * next file from being tried.
     */
    final void stopAllProcesses(int waitSecs, boolean forceStop, Path... pidFilePaths) {
        RuntimeException collectedExceptions = null;

        for (Path pathToPidFile : pidFilePaths) {
            try {
                stopProcess(pathToPidFile, waitSecs, forceStop);
            } catch (Exception nested) {
                if (collectedExceptions == null) {
                    collectedExceptions = new RuntimeException("Error(s) occurred while stopping processes");
                }

                collectedExceptions.addSuppressed(nested);

                // If any cause in the chain is an InterruptedException, the remaining files are
                // left untouched and the gathered errors are thrown at once.
                if (Iterators.any(Throwables.getCausalChain(nested)
                    .iterator(), Predicates.instanceOf(InterruptedException.class))) {

                    log.info("Thread has been interrupted. Aborting further actions");

                    break;
                }
            }
        }

        if (collectedExceptions != null) {
            throw collectedExceptions;
        }
    }

    /**
     * The first id that fails ends work on that file and keeps the file on disk; a file with no
     * ids is simply deleted.
     */
    final void stopProcess(Path pathToPidFile, int waitSecs, boolean forceStop) {
        try {
            List<Integer> pids = CommandHelper.readPidsFromFile(pathToPidFile);

            for (int pid : pids) {
                try {
                    // These IllegalArgumentExceptions pass by the inner catches and are logged and
                    // rethrown by the outer one.
                    Preconditions.checkArgument(pid > 0, "Invalid process id [" + pid + "]");
                    Preconditions.checkArgument(waitSecs > 0, "Invalid wait seconds [" + waitSecs + "]");

                    log.info("Stopping process [{}], graceful timeout [{}]s", pid, waitSecs);

                    stopProcess(pathToPidFile, waitSecs, forceStop, pid);
                } catch (InterruptedException ex) {
                    throw Exceptions.rethrowAsRuntimeException(ex);
                } catch (TimeoutException | IOException ex) {
                    throw new RuntimeException("Could not stop [" + pid + "] in [" + pathToPidFile + "]", ex);
                }
            }
        } catch (RuntimeException e) {
            log.error("Error occurred while attempting to stop process [{}]", e.getMessage());

            throw e;
        }

        log.debug("Deleting process id file [{}]", pathToPidFile);
        try {
            // A failed delete is only logged, so the stop still counts as a success.
            Files.deleteIfExists(pathToPidFile);
        } catch (IOException ex) {
            log.warn("Unable to delete [{}]", pathToPidFile, ex);
        }
    }

    /**
     * Hook for subclasses; the pid file path is passed along, though the default ignores it.
     */
    protected void stopProcess(Path pathToPidFile, int waitSecs, boolean forceStop, int pid) throws InterruptedException, IOException, TimeoutException {
        defaultStopProcess(waitSecs, forceStop, pid);
    }

    @VisibleForTesting
    void defaultStopProcess(int waitSecs, boolean forceStop, int pid) throws InterruptedException, TimeoutException, IOException {
        PidProcess process = Processes.newPidProcess(pid);

        if (forceStop) {
            // Waits up to waitSecs after the graceful signal, then kills and waits up to waitSecs
            // more, so 5 seconds can take about 10; a process still alive leads to a
            // TimeoutException.
            ProcessUtil.destroyGracefullyOrForcefullyAndWait(process, waitSecs, TimeUnit.SECONDS, waitSecs, TimeUnit.SECONDS);
        } else {
            ProcessUtil.destroyGracefullyAndWait(process, waitSecs, TimeUnit.SECONDS);
        }
    }

    Path getPathToApplicationHome() {
        return CommandHelper.getPathToHomeDir();
    }

    /**
     * Names are lowercased before the suffix test. listFiles returns null when home is not a
     * readable directory, which yields an empty array, and execute then stops nothing.
     */
    private static Path[] getPidFiles(Path pathToApplicationHome) {
        File applicationHomeDirectory = pathToApplicationHome.toFile();
        File[] pidFiles = applicationHomeDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase()
                    .endsWith(AppConstants.PID_EXTENSION);
            }
        });

        if (pidFiles == null) {
            return new Path[]{ };
        }

        Path[] pathToPidFiles = new Path[pidFiles.length];
        int index = 0;
        for (File pidFile : pidFiles) {
            pathToPidFiles[index++] = pidFile.toPath();
        }

        return pathToPidFiles;
    }


	@Override
	public String toString() {
		return "AppStopCommand()";
	}

}
