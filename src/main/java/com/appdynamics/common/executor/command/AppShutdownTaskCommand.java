/*
 * Stops an application process by first asking it to shut itself down through its admin HTTP
 * shutdown task. It falls back to the inherited stop logic, with only the wait time that remains.
 * The pid's properties file, looked up through the conf directory, supplies the admin host and
 * port. A POST carrying a captcha made from the pid triggers the task, and success is judged by
 * the pid file disappearing within the wait budget, checked every 100 ms.
 */
package com.appdynamics.common.executor.command;

import com.appdynamics.common.framework.util.ShutdownTask;
import com.appdynamics.common.util.configuration.Sanitizer;
import com.appdynamics.common.util.exception.Exceptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppShutdownTaskCommand extends AppStopCommand {

    private static final Logger log = LoggerFactory.getLogger(AppShutdownTaskCommand.class);

    @Override
    protected void stopProcess(Path pathToPidFile, int givenWaitSecs, boolean forceStop, int pid)
        throws InterruptedException, IOException, TimeoutException
    {
        Path confDir = getPathToConfDir();

        // Null here means no properties file matched the pid, and then callShutDownTask makes no
        // HTTP call.
        File propertiesFileOfPid = CommandHelper.getRelatedPropertiesFile(pathToPidFile.toFile(), pid, confDir);
        int waitTimeMillis = callShutDownTask(pathToPidFile, propertiesFileOfPid, givenWaitSecs);
        // Zero means the pid file vanished in time, so the inherited stop logic is skipped.
        if (waitTimeMillis > 0) {
            // The remaining wait time is in millis, the stop logic expects seconds (rounded up)
            super.stopProcess(pathToPidFile, (waitTimeMillis + 999) / 1000, forceStop, pid);
        }
    }

    // Returns 0 if the shutdown task call led to the deletion of the pid file in time,
    // otherwise the wait time (in millis) still left for the default process stop logic.
    private int callShutDownTask(Path pathToPidFile, File propertiesFileOfPid, int waitSecs) {
        int waitTimeMillis = waitSecs * 1000;

        long startTimeMillis = System.currentTimeMillis();
        List<Integer> pid = CommandHelper.readPidsFromFile(pathToPidFile);
        // Only the first pid read from the file is used; an empty file throws
        // IllegalArgumentException.
        Preconditions.checkArgument(pid.size() > 0, "[" + pathToPidFile + "] is empty");
        log.debug("Shutting down pid [{}]", pid);

        if (propertiesFileOfPid != null) {
            if (callShutdownTaskUsingPropFile(propertiesFileOfPid, pid.get(0), waitSecs)) {
                // Example: a 60-second wait gives 60000 ms, and a call taking 400 ms leaves 59600
                // ms for polling.
                waitTimeMillis -= (int) (System.currentTimeMillis() - startTimeMillis);

                // Wait for the graceful handling of shutdown
                File pidFile = pathToPidFile.toFile();
                log.info("Waiting for the deletion of [{}]", pidFile.getName());
                // Polls in 100 ms steps and stops once 100 ms or less remain. For example, 59600
                // ms allows at most 595 sleeps.
                while (waitTimeMillis > 100 && pidFile.exists()) {
                    try {
                        Thread.sleep(100);
                        waitTimeMillis -= 100;
                    } catch (InterruptedException e) {
                        throw Exceptions.rethrowAsRuntimeException(e);
                    }
                }

                if (!pidFile.exists()) {
                    return 0;
                }

                // Clamped to at least 1 ms so the caller still runs the default stop, which gets
                // one second after rounding.
                waitTimeMillis = Math.max(1, waitTimeMillis);
            }
        } else {
            log.info("Unable to find the properties file from which pid [{}] could have originated. Resorting to default process stop logic", pid);
        }

        // Reached with the full budget when the HTTP call fails or no properties file was found.
        return waitTimeMillis;
    }

    @VisibleForTesting
    Path getPathToConfDir() {
        return CommandHelper.getPathToConfDir();
    }

    private boolean callShutdownTaskUsingPropFile(File propertiesFileOfPid, long pid, int waitSecs) {
        log.debug("Attempting to read file [{}]", propertiesFileOfPid.getAbsolutePath());
        String hostString = null;
        String portString = null;
        try {

            Properties properties = new Properties();
            try (FileInputStream fis = new FileInputStream(propertiesFileOfPid)) {
                properties.load(fis);
            }

            // Host and admin port come from the same keys the health check reads, and pass through
            // Sanitizer before they go into the URL.
            hostString = Sanitizer.sanitizeForUrl(properties.getProperty("ad.dw.http.host"));
            portString = Sanitizer.sanitizeForUrl(properties.getProperty("ad.dw.http.adminPort"));

            // The captcha is computed from the pid by ShutdownTask.
            String captcha = ShutdownTask.makeCaptcha(pid);
            String urlString = "http://" + hostString + ":" + portString + "/tasks" + "/" + "shutdown" + "?" + "captcha" + "=" + captcha;

            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Connect and read timeouts are each set to the whole wait budget. Time spent here is
            // taken off the budget only when the call returns 200.
            connection.setConnectTimeout(waitSecs * 1000);
            connection.setReadTimeout(waitSecs * 1000);
            log.debug("Attempting to connect to [{} : {}]", hostString, portString);
            connection.connect();
            try {
                int responseCode = connection.getResponseCode();
                log.debug("Received [{} : {}] response from [{} : {}]", responseCode, connection.getResponseMessage(), hostString, portString);
                // Only HTTP 200 counts as accepted; any other code logs a warning and returns
                // false.
                if (responseCode == 200) {
                    return true;
                }
            } finally {
                connection.disconnect();
            }

            log.warn("Graceful shutdown call did not work");
        }
        catch (ConnectException e) {
            log.warn("Unable to connect [{}:{}]", hostString, portString);
        } catch (IOException e) {
            log.warn("Graceful shutdown call did not work", e);
        }

        return false;
    }

}
