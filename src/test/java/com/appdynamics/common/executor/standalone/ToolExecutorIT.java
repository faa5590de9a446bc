/*
 * Runs the real start, check-health and stop commands against the application packaged under the
 * home.dir system property. A temporary home links to the packaged lib and copies its yml,
 * vmoptions and properties files, with the admin port moved to a free loopback port. Both starts
 * run on daemon threads, since a start call does not return while its process lives, and awaitPid
 * follows them through the pid file. After the test every descendant process is killed and
 * APPLICATION_HOME is cleared.
 */
package com.appdynamics.common.executor.standalone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.appdynamics.common.LogCapture;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the stand-in application from the packaged jar (a temporary home whose lib is the
 * packaged one), checks its health, starts it again with -f and stops it.
 */
public class ToolExecutorIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void endEverythingStarted() {
        // Kills every process started by this JVM, even when an assertion failed midway.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
        System.clearProperty("APPLICATION_HOME");
    }

    @Test
    public void startCheckHealthForceStartAndStop() throws Exception {
        Path packaged = Paths.get(System.getProperty("home.dir")).toAbsolutePath();
        Path home = tmp.getRoot().toPath().toRealPath();
        // Linked rather than copied; the start line takes its classpath from the lib folder under
        // the home.
        Files.createSymbolicLink(home.resolve("lib"), packaged.resolve("lib"));
        Path conf = Files.createDirectory(home.resolve("conf"));
        Files.copy(packaged.resolve("conf/app.yml"), conf.resolve("app.yml"));
        Files.copy(packaged.resolve("conf/app.vmoptions"), conf.resolve("app.vmoptions"));
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(packaged.resolve("conf/app.properties"))) {
            properties.load(reader);
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Only the admin port changes; the other packaged properties are kept.
        properties.setProperty("ad.dw.http.adminPort", Integer.toString(port));
        Path props = conf.resolve("app.properties");
        try (Writer writer = Files.newBufferedWriter(props)) {
            properties.store(writer, null);
        }
        System.setProperty("APPLICATION_HOME", home.toString());
        Path pidFile = home.resolve("app.id");

        try (LogCapture log = new LogCapture()) {
            // A notPid of -1 accepts the first pid written.
            Thread first = startInBackground("start", "-p", props.toString());
            long firstPid = awaitPid(pidFile, -1, log);

            String health = LinuxCommandsTest.run("check-health", "-p", props.toString());
            assertTrue(health, health.contains("[127.0.0.1:" + port + "] status is [200 OK]"));
            assertTrue(health, health.endsWith("Overall status Healthy"));

            // -f starts again while the first process runs; the log must show that the first
            // process was stopped.
            Thread second = startInBackground("start", "-f", "-p", props.toString());
            // Waits until the pid file names a process other than the first.
            long secondPid = awaitPid(pidFile, firstPid, log);
            assertNotEquals(firstPid, secondPid);
            assertTrue(log.text(), log.text().contains("Stopping process [" + firstPid + "]"));
            assertEnded(first, firstPid);

            // Given no file names, stop finds the running process through app.id, which it then
            // deletes.
            String stop = LinuxCommandsTest.run("stop");
            assertTrue(stop, stop.contains("Stopping process [" + secondPid + "]"));
            assertEnded(second, secondPid);
            assertFalse("the pid file is deleted", Files.exists(pidFile));
        }
    }

    private static Thread startInBackground(String... args) {
        Thread thread = new Thread(() -> LinuxCommandsTest.run(args));
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * The pid in the pid file once it names a process other than notPid.
     */
    private static long awaitPid(Path pidFile, long notPid, LogCapture log) throws Exception {
        // Up to 300 tries 100 ms apart, about 30 seconds; a missing or half-written file is tried
        // again.
        for (int i = 0; i < 300; i++) {
            try {
                long pid = Long.parseLong(new String(Files.readAllBytes(pidFile)).trim());
                if (pid != notPid) {
                    return pid;
                }
            } catch (IOException | NumberFormatException notYet) {
                // absent or not written yet
            }
            Thread.sleep(100);
        }
        // The failure carries the captured log to show why no pid appeared; the return after fail
        // only satisfies the compiler.
        fail("No new pid in " + pidFile + "\n" + log.text());
        return -1;
    }

    /**
     * Start returns once its process has ended.
     */
    private static void assertEnded(Thread start, long pid) throws InterruptedException {
        // Waits up to 20 seconds for the start thread to return.
        start.join(20_000);
        assertFalse("start has returned", start.isAlive());
        // A pid with no live process handle counts as ended.
        assertFalse("process " + pid + " has ended", ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
    }
}
