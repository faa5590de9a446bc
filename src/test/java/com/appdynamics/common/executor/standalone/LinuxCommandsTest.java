/*
 * Drives the commands that ProxyMain.createCommands builds through a CommandExecutor and checks
 * their logged output and the exceptions they throw. Each test runs against a fresh temporary home
 * holding a copy of the sample conf folder, published as the APPLICATION_HOME system property and
 * cleared afterwards. run is package-visible so that the integration test in this package can
 * reuse it.
 */
package com.appdynamics.common.executor.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.appdynamics.common.LogCapture;
import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.CommandExecutor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Linux commands against a temporary home holding a copy of the sample conf.
 */
public class LinuxCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path home;
    private Path props;

    @Before
    public void makeHome() throws IOException {
        // The real path makes the quoted home in the expected line match the paths the commands
        // build.
        home = tmp.getRoot().toPath().toRealPath();
        Path conf = Files.createDirectory(home.resolve("conf"));
        try (DirectoryStream<Path> sample = Files.newDirectoryStream(Paths.get("stubs/home/conf"))) {
            for (Path file : sample) {
                Files.copy(file, conf.resolve(file.getFileName()));
            }
        }
        props = conf.resolve("app.properties");
        System.setProperty("APPLICATION_HOME", home.toString());
    }

    @After
    public void clearHome() {
        System.clearProperty("APPLICATION_HOME");
    }

    /**
     * Returns the log lines the command produced; exceptions leave after the capture is detached.
     */
    static String run(String... args) {
        try (LogCapture log = new LogCapture()) {
            new CommandExecutor(ProxyMain.createCommands("stub.app.ManagedApplication")).execute(new Arguments(args));
            return log.text();
        }
    }

    @Test
    public void dryRunPrintsTheJavaLineWithOverridesFirst() {
        // -D overrides the heap maximum for this run; -dr # logs the command with # between items
        // instead of starting it.
        String text = run("start", "-dr", "#", "-p", props.toString(), "-D", "ad.jvm.heap.max=128m");

        String h = '"' + home.toString();
        // Expected order: the -D override first, then the heap flags with 128m overriding the
        // file, the vmoptions line, the encoding, the gc log, the home, the classpath of home/lib,
        // the main class, and quoted paths to the properties and yml files.
        String line = String.join("#", "-Dad.jvm.heap.max=\"128m\"", "-Xmx128m", "-Xms32m",
            "-XX:+UseSerialGC", "-Dfile.encoding=UTF-8", "-Xloggc:" + h + "/logs/app-gc.log\"",
            "-DAPPLICATION_HOME=" + h + '"', "-classpath", h + "/lib/*\"", "stub.app.ManagedApplication",
            "-p", h + "/conf/app.properties\"", "-y", h + "/conf/app.yml\"");
        // The java executable is left out: the line starts right after the marker.
        assertTrue(text, text.endsWith("Program arguments:\n\n#" + line));
        // Even a dry run creates the logs folder for the gc log.
        assertTrue("the gc log folder is made", Files.isDirectory(home.resolve("logs")));
    }

    @Test
    public void checkHealthWhereNothingListensIsNotHealthy() throws IOException {
        int port;
        // Bound to loopback and closed at once, so most likely nothing listens there when it is
        // checked.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }

        // Two comma-separated targets, the first without a port.
        String text = run("check-health", "-hp", "localhost,127.0.0.1:" + port);

        assertTrue("a target without a port", text.contains("[localhost] status is [Not available]"));
        assertTrue(text, text.contains("[127.0.0.1:" + port + "] status is [Not available]"));
        assertTrue(text, text.endsWith("Overall status: Not healthy"));
    }

    @Test
    public void badInputIsRefused() throws IOException {
        // A missing -p is refused by argument parsing with the required-option message.
        Throwable noProperties = assertThrows(RuntimeException.class, () -> run("start", "-dr", "#"));
        assertTrue(noProperties.getMessage(), noProperties.getMessage().contains("\"-p (--properties)\" is required"));

        Throwable marker = assertThrows(RuntimeException.class,
            () -> run("start", "-dr", "#", "-p", props.toString(), "-D", "a=b#c"));
        assertEquals("Property [a=b#c] should not contain dry run separator [#]", marker.getCause().getMessage());

        // With -Xmx added to the vmoptions, the heap size is set in two places; this is refused
        // before the logs folder is created.
        Files.write(home.resolve("conf/app.vmoptions"), "-XX:+UseSerialGC\n-Xmx1g\n".getBytes());
        Throwable heap = assertThrows(RuntimeException.class, () -> run("start", "-dr", "#", "-p", props.toString()));
        assertTrue(heap.getMessage(), heap.getMessage().startsWith("Heap size [-Xmx] is set both in ["));
        assertFalse("nothing is made after a refused configuration", Files.exists(home.resolve("logs")));

        // A pid file whose content is not a number.
        Path pidFile = Files.write(home.resolve("bad.id"), "abc\n".getBytes());
        Throwable stop = assertThrows(RuntimeException.class, () -> run("stop", "bad.id"));
        // Stop reports its failures as suppressed exceptions under one summary error and leaves
        // the bad pid file in place.
        assertEquals("Error(s) occurred while stopping processes", stop.getMessage());
        assertEquals("Invalid process id [abc]", stop.getSuppressed()[0].getMessage());
        assertTrue("the pid file stays", Files.exists(pidFile));
    }
}
