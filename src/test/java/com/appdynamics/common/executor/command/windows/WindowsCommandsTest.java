/*
 * Exercises the Windows service commands through a CommandExecutor and reads their log output
 * through LogCapture. Each test gets a fresh home under target holding a copied prunsrv
 * executable, an empty executor jar, a yml file, a vmoptions file and a properties file with a
 * free admin port, and publishes that home as the APPLICATION_HOME system property. The install,
 * start, stop and uninstall tests read back the args and state files of the per-service folder
 * under SC_STATE_DIR. The shutdown-task tests launch MAIN as a separate JVM and stop it through
 * the pid file app.id that it writes.
 */
package com.appdynamics.common.executor.command.windows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.appdynamics.common.LogCapture;
import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Command;
import com.appdynamics.common.executor.CommandExecutor;
import com.appdynamics.common.executor.command.AppConstants;
import com.appdynamics.common.executor.command.AppHealthCheckCommand;
import com.appdynamics.common.executor.command.AppShutdownTaskCommand;
import com.appdynamics.common.executor.standalone.ProxyMain;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The commands of ProxyMain's Windows branch (all but the start command, which needs kernel32), on
 * the stand-ins for sc and prunsrv.
 */
public class WindowsCommandsTest {

    /**
     * Main class name given to the install command; it is expected in StartParams and is launched
     * by startApplication.
     */
    private static final String MAIN = "stub.app.ManagedApplication";

    // Under target, so that no "jre" folder beside the home turns the service into java mode
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

    private Path home;
    private Path props;
    private Path prunsrv;
    /**
     * Name that WindowsCommandHelper generates for the process name app, the ad.process.name in
     * the properties file; the tests address the installed service with it.
     */
    private String service;

    @Before
    public void createHome() throws IOException {
        // The real path resolves links, so string comparisons with the paths the commands print
        // match.
        home = tmp.getRoot().toPath().toRealPath();
        // prunsrv lives in bin/tool under the home, and the dry-run line is expected to name this
        // exact path both as the program and in --Install.
        prunsrv = Files.createDirectories(home.resolve("bin/tool")).resolve("prunsrv-x86.exe");
        Files.copy(Paths.get("stubs/bin/prunsrv-x86.exe"), prunsrv);
        // Files.copy without COPY_ATTRIBUTES need not keep the execute permission, and the
        // commands run this file.
        assertTrue(prunsrv.toFile().setExecutable(true));
        // An empty file is enough here; the tests only check its path, as the --Classpath value.
        Files.write(home.resolve("bin/tool/tool-executor.jar"), new byte[0]);
        Files.createDirectories(home.resolve("conf"));
        write("conf/app.yml", "logging:\n  level: INFO\n");
        write("conf/app.vmoptions", "-XX:+UseSerialGC\n");
        // The fallback test later rewrites this file with a second free port that nothing listens
        // on.
        props = writeProperties(freePort());
        // The commands find the home through this property.
        System.setProperty("APPLICATION_HOME", home.toString());
        service = WindowsCommandHelper.generateServiceName("app");
    }

    @Test
    public void serviceInstallDryRunLogsTheProcrunLine() {
        // -dr CMD: makes the install log its procrun command line after the marker CMD: instead of
        // installing.
        String text = run("service-install", "-p", props.toString(), "-dr", "CMD:");

        // Skips the four characters of CMD:, leaving the logged command line itself.
        String line = text.substring(text.indexOf("CMD:") + 4);
        assertTrue(line, line.startsWith(prunsrv + " //IS//" + service + " --Install=" + prunsrv + " "));
        String logs = home.resolve("logs").toString();
        // Standard output and standard error share one dated log file under logs, named with the
        // prefix app-service.
        String stdout = logs + File.separator + "app-service." + LocalDate.now() + ".log";
        // Each option must appear after a space. List values are joined with semicolons:
        // StartParams carries the internal run command, -p, the properties path, MAIN and
        // -PMlog.level=INFO. The JVM options start with -Xmx64m and -Xms32m, which match
        // ad.jvm.heap.max and ad.jvm.heap.min, followed by the vmoptions line.
        for (String expected : Arrays.asList("--LogLevel=WARN", "--LogPrefix=app-service", "--LogPath=" + logs,
            "--StdOutput=" + stdout, "--StdError=" + stdout, "--Classpath=" + home.resolve("bin/tool/tool-executor.jar"),
            "--Startup=manual", "--StartMode=jvm", "--StartClass=" + ProxyMain.class.getName(), "--StartMethod=main",
            "--StartParams=service-run-internal;-p;" + props + ";" + MAIN + ";-PMlog.level=INFO",
            "--StopMode=jvm", "--StopParams=stop;app.id",
            "--JvmOptions=-Xmx64m;-Xms32m;-XX:+UseSerialGC;-Xloggc:\"" + logs + "/app-gc.log\";-DAPPLICATION_HOME=\"" + home + "\"",
            "--Environment=APPLICATION_HOME=" + home, "--Description=Located at: " + home)) {
            assertTrue(expected + " in " + line, line.contains(" " + expected));
        }
        // The state folder exists only after a real install, so its absence shows the dry run
        // installed nothing.
        assertFalse("a dry run installs nothing", Files.exists(stateDir()));
    }

    @Test
    public void serviceIsInstalledStartedStoppedAndUninstalled() throws IOException {
        // Compared with the dry-run line, --auto-start turns Startup to auto and --log-verbose
        // turns both log levels to DEBUG.
        run("service-install", "-p", props.toString(), "--auto-start", "--log-verbose");
        // The args file is read back one argument per line, and the first line must be --Install
        // with the prunsrv path.
        List<String> args = Files.readAllLines(stateDir().resolve("args"));
        assertEquals("--Install=" + prunsrv, args.get(0));
        assertTrue(args.toString(), args.containsAll(Arrays.asList("--LogLevel=DEBUG", "--Startup=auto",
            "--StartParams=service-run-internal;-p;" + props + ";" + MAIN + ";-PMlog.level=DEBUG")));
        // A fresh install is expected to be STOPPED until service-start runs.
        assertEquals("STOPPED", state());

        // Every later command addresses the service by name with -s, and the state file is checked
        // after each one.
        run("service-start", "-s", service);
        assertEquals("RUNNING", state());

        String text = run("service-stop", "-s", service);
        assertEquals("STOPPED", state());
        // Stop also reports success by service name in the log.
        assertTrue(text, text.contains("Stopped [" + service + "] successfully"));

        run("service-uninstall", "-s", service);
        // Uninstall removes the whole state folder.
        assertFalse(Files.exists(stateDir()));
    }

    @Test
    public void serviceStopFailsWhenTheServiceNeverReportsStopped() {
        // The start time lets the test check that the command waited out its limit rather than
        // failing at once.
        long start = System.nanoTime();
        try {
            // The service was never installed in this test, so it never reports STOPPED.
            run("service-stop", "-s", service);
            fail("a service that is not installed never stops");
        } catch (RuntimeException e) {
            // The executor wraps the command's failure, and the cause carries the timeout message
            // with its 60 seconds.
            assertEquals("The service did not shutdown within [60] seconds", e.getCause().getMessage());
        }
        // At least 55 seconds must pass, a margin below the 60-second limit in the message.
        assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(55));
    }

    @Test
    public void serviceRunInternalCallsTheMainClassWithPropertiesAndYml() {
        // Naming Recorder as the main class lets its static field capture the arguments, which run
        // within this JVM.
        run("service-run-internal", "-p", props.toString(), Recorder.class.getName());

        // Each path follows its flag in quotes: -p takes the properties file and -y takes
        // conf/app.yml.
        assertArrayEquals(new String[]{"-p", quoted(props), "-y", quoted(home.resolve("conf/app.yml"))}, Recorder.args);
    }

    @Test
    public void shutdownTaskStopsTheApplicationThroughItsAdminPort() throws Exception {
        // A separate JVM running MAIN, which writes its pid into app.id.
        Process app = startApplication();
        try {
            // stop is given the pid file name app.id, which sits in the home.
            String text = run("stop", "app.id");

            assertTrue(app.waitFor(10, TimeUnit.SECONDS));
            // Exit code 0 shows the application ended itself through the shutdown task, not by a
            // signal.
            assertEquals("exited through the shutdown task", 0, app.exitValue());
            assertFalse(Files.exists(home.resolve("app.id")));
            // The log shows the command waited for the pid file to go, and no connection failure
            // occurred.
            assertTrue(text, text.contains("Waiting for the deletion of [app.id]"));
            assertFalse(text, text.contains("Unable to connect"));
        } finally {
            app.destroyForcibly();
        }
    }

    @Test
    public void shutdownTaskFallsBackToTheSignalWhenTheCallFails() throws Exception {
        Process app = startApplication();
        try {
            // The application already runs on the first port, so the rewritten properties point
            // the stop command at a port where nothing listens.
            int deadPort = freePort();
            writeProperties(deadPort);

            String text = run("stop", "app.id");

            assertTrue(app.waitFor(10, TimeUnit.SECONDS));
            // 143 is 128 plus 15, the exit code of a JVM ended by SIGTERM.
            assertEquals("ended by SIGTERM", 143, app.exitValue());
            assertFalse(Files.exists(home.resolve("app.id")));
            // The failed admin call is logged with the host and the dead port, and no wait for the
            // pid file's deletion follows.
            assertTrue(text, text.contains("Unable to connect [127.0.0.1:" + deadPort + "]"));
            assertFalse(text, text.contains("Waiting for the deletion"));
        } finally {
            app.destroyForcibly();
        }
    }

    /**
     * Records the arguments that service-run-internal hands to the main class.
     */
    public static class Recorder {
        /**
         * Static so the test can read what the last main call received; each call overwrites it.
         */
        static String[] args;

        public static void main(String[] args) {
            Recorder.args = args;
        }
    }

    /**
     * As ProxyMain's Windows branch builds and runs them, without its start command.
     */
    private static String run(String... items) {
        // Captures only while the block runs; an exception from a command leaves after the capture
        // is detached, as the stop-timeout test relies on.
        try (LogCapture log = new LogCapture()) {
            // A new list with fresh command instances on every call; the install command gets the
            // proxy jar name and MAIN.
            List<Command> commands = new ArrayList<>(Arrays.asList(new AppShutdownTaskCommand(), new AppHealthCheckCommand(),
                new AppInstallServiceCommand(AppConstants.PROXY_MAIN_JAR_FILE, MAIN), new AppUninstallServiceCommand(),
                new AppStartServiceCommand(), new AppStopServiceCommand(), new AppRunServiceInternalCommand()));
            new CommandExecutor(commands).execute(new Arguments(items));
            return log.text();
        }
    }

    private Process startApplication() throws Exception {
        // The child uses the test's own classpath and home, and writes output and errors to
        // app.out under the home, so it never blocks on an unread pipe.
        Process app = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-DAPPLICATION_HOME=" + home, MAIN, "-p", props.toString())
            .redirectErrorStream(true).redirectOutput(home.resolve("app.out").toFile()).start();
        Path pidFile = home.resolve("app.id");
        // Polls up to 300 times 100 ms, about 30 seconds, for a non-empty pid file, which must
        // then hold exactly the child's pid.
        for (int i = 0; i < 300 && !(Files.exists(pidFile) && Files.size(pidFile) > 0); i++) {
            Thread.sleep(100);
        }
        assertEquals(Long.toString(app.pid()), new String(Files.readAllBytes(pidFile), StandardCharsets.UTF_8));
        return app;
    }

    private Path writeProperties(int adminPort) throws IOException {
        // The values must match the expectations above: the process name app appears in the
        // service name, the log prefix and app-gc.log; the log path uses ${APPLICATION_HOME}; and
        // the heap sizes reappear as -Xmx64m and -Xms32m.
        return write("conf/app.properties", "ad.process.name=app\nad.jvm.heap.max=64m\nad.jvm.heap.min=32m\n"
            + "ad.jvm.options.name=app.vmoptions\nad.dw.log.level=WARN\nad.dw.log.path=${APPLICATION_HOME}/logs\n"
            + "ad.dw.http.host=127.0.0.1\nad.dw.http.adminPort=" + adminPort + "\n");
    }

    private Path write(String name, String text) throws IOException {
        return Files.write(home.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private Path stateDir() {
        // SC_STATE_DIR must be set in the test environment, because Paths.get fails on null.
        return Paths.get(System.getenv("SC_STATE_DIR"), service);
    }

    private String state() throws IOException {
        // Trimmed, so a trailing newline does not spoil comparison with RUNNING or STOPPED.
        return new String(Files.readAllBytes(stateDir().resolve("state")), StandardCharsets.UTF_8).trim();
    }

    private static String quoted(Path path) {
        return '"' + path.toString() + '"';
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes on return, so the port is
        // only likely to stay free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
