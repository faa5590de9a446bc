/*
 * Checks the throttling file appender together with LogThrottlingModule, which writes summaries of
 * throttled messages on a schedule and on stop. Each test builds logging from YAML or code, starts
 * the module in a Guice injector, logs through one logger and polls the log file, because writes
 * are asynchronous. A message is written at its first occurrence, and its repeats are counted and
 * later summarized as "This message was throttled [n] times: ...". After each test the module is
 * stopped and then the logging is reset.
 */
package com.appdynamics.common.util.log.throttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appdynamics.common.LogCapture;
import com.appdynamics.common.framework.AppConfiguration;
import com.appdynamics.common.framework.Constants;
import com.appdynamics.common.util.datetime.TimeUnitConfiguration;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.inject.Guice;

import io.dropwizard.configuration.YamlConfigurationFactory;
import io.dropwizard.jackson.Jackson;
import io.dropwizard.logging.DefaultLoggingFactory;
import io.dropwizard.validation.BaseValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogThrottlingModuleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Logger log = LoggerFactory.getLogger("throttled");
    private File logFile;
    private AppConfiguration configuration;
    private LogThrottlingModule module;

    /**
     * Reads the YAML, configures the logging and starts the module in an injector, as an application does.
     */
    private void start(String throttleDuration) throws Exception {
        logFile = new File(tmp.getRoot(), "app.log");
        // summaryWarnThreshold 3 lifts a summary with 3 or more repeats to WARN, as the INFO
        // "slow" case shows. templateThrottledExceptions names the exceptions whose messages are
        // matched by their pattern rather than by their formatted text.
        String yaml = "logging:\n  appenders:\n    - type: throttling-file\n"
                + "      currentLogFilename: " + logFile + "\n      archive: false\n"
                + "      logFormat: '%-5level %msg%n'\n      throttleDuration: " + throttleDuration + "\n"
                + "      summaryWarnThreshold: 3\n"
                + "      templateThrottledExceptions: [java.lang.IllegalStateException]\n";
        // The source provider ignores the path and always returns the YAML text above.
        configuration = new YamlConfigurationFactory<>(AppConfiguration.class,
                BaseValidator.newValidator(), Jackson.newObjectMapper(), "dw")
                .build(path -> new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)), "app.yml");
        // Logging is configured before the module starts, so the appenders it works on already
        // exist.
        configuration.getLoggingFactory().configure(new MetricRegistry(), "app");
        startModule();
    }

    private void startModule() {
        module = new LogThrottlingModule();
        module.setConfiguration(new LogThrottlingModuleConfiguration());
        // A 100 ms schedule makes summaries appear soon after a throttle window ends.
        module.getConfiguration().setFlushTaskSchedule(TimeUnitConfiguration.valueOf("100 MILLISECONDS"));
        // AppConfiguration is bound to this instance, giving the module the logging factory whose
        // appenders it flushes.
        Guice.createInjector(binder -> binder.bind(AppConfiguration.class).toInstance(configuration), module);
    }

    /**
     * The file appender is asynchronous: waits until the file holds the text.
     */
    private String awaitLog(String expected) throws Exception {
        String text = "";
        // Polls up to 100 times at 100 ms, about 10 seconds. The assert after the loop then fails
        // with the file text as its message.
        for (int i = 0; i < 100 && !text.contains(expected); i++) {
            Thread.sleep(100);
            text = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(text, text.contains(expected));
        return text;
    }

    @After
    public void stop() {
        // The module stops before the logging reset. The second test calls this method itself and
        // expects the pending summary in the file afterwards, and the third test passes through
        // here too.
        module.stop();
        configuration.getLoggingFactory().reset();
    }

    @Test
    public void repeatsAreSummarizedOnFlushAndMarkedEventsAlwaysWritten() throws Exception {
        start("1 SECONDS");
        // Each of 5 rounds logs "disk full" at ERROR and a heartbeat marked DO_NOT_THROTTLE, and
        // "slow" is logged only in the first 4 rounds. Expected: "disk full" written once with 4
        // repeats summarized, the heartbeat written all 5 times and never summarized, and "slow"
        // written once with 3 repeats summarized at WARN.
        for (int i = 0; i < 5; i++) {
            log.error("disk full");
            log.info(Constants.DO_NOT_THROTTLE, "heartbeat");
            if (i < 4) {
                log.info("slow");
            }
        }
        // IllegalStateException is listed in templateThrottledExceptions, so both calls count as
        // the one pattern "failed for [{}]". Only the "a" call is written, and the summary shows
        // its text and exception.
        log.error("failed for [{}]", "a", new IllegalStateException("a"));
        log.error("failed for [{}]", "b", new IllegalStateException("b"));
        // IllegalArgumentException is not listed, so "bad [a]" and "bad [b]" count as different
        // messages and both are written.
        log.error("bad [{}]", "a", new IllegalArgumentException());
        log.error("bad [{}]", "b", new IllegalArgumentException());

        String text = awaitLog("ERROR This message was throttled [4] times: disk full\n");
        text = awaitLog("Messages similar to the following were throttled [1] times: failed for [a]\n"
                + "java.lang.IllegalStateException: a");
        assertEquals(text, 1, StringUtils.countMatches(text, "ERROR disk full\n"));
        assertEquals(text, 5, StringUtils.countMatches(text, "INFO  heartbeat\n"));
        assertFalse(text, text.contains("throttled [4] times: heartbeat"));
        assertTrue("past summaryWarnThreshold at WARN", text.contains("WARN  This message was throttled [3] times: slow"));
        assertEquals(text, 1, StringUtils.countMatches(text, "ERROR failed for "));
        assertTrue("other exceptions keep their arguments apart",
                text.contains("ERROR bad [a]") && text.contains("ERROR bad [b]"));
    }

    @Test
    public void stopWritesPendingSummariesOfLongMessagesByTheirShortenedForm() throws Exception {
        // A one-hour window never ends during the test, so only stop can produce summaries.
        start("1 HOURS");
        // Both 2,000-character messages share their first and last 600 characters and differ in
        // the middle. They are throttled as separate messages: the long one is summarized with 2
        // repeats, and otherMiddle is written once with no summary.
        String longMessage = Strings.repeat("a", 600) + Strings.repeat("m", 800) + Strings.repeat("z", 600);
        String otherMiddle = Strings.repeat("a", 600) + Strings.repeat("n", 800) + Strings.repeat("z", 600);
        for (int i = 0; i < 3; i++) {
            log.warn(longMessage);
        }
        log.warn(otherMiddle);
        // Several 100 ms flushes run during this sleep, and none may write a summary before the
        // window ends.
        Thread.sleep(300);
        String text = awaitLog(otherMiddle);
        assertFalse("no summary before stop", text.contains("throttled"));

        stop();
        // Resetting the logging is expected to leave no asynchronous appender worker thread
        // running.
        assertFalse("the wrapped file appender is stopped with the logging", Thread.getAllStackTraces().keySet()
                .stream().anyMatch(t -> t.getName().startsWith("AsyncAppender-Worker")));
        // The summary shortens the text to its first 510 and last 510 characters joined by "....",
        // followed by SHORTENING_MESSAGE.
        text = awaitLog("WARN  This message was throttled [2] times: " + Strings.repeat("a", 510) + "...."
                + Strings.repeat("z", 510) + DefaultThrottler.SHORTENING_MESSAGE + "\n");
        assertEquals(text, 1, StringUtils.countMatches(text, longMessage));
        assertEquals(text, 1, StringUtils.countMatches(text, "throttled"));
    }

    @Test
    public void aFailedFlushIsLoggedAndLaterFlushesStillRun() throws Exception {
        AtomicInteger flushes = new AtomicInteger();
        // No YAML and no configure call here, since the test only needs the module's flushes to
        // call getAppenders on this factory.
        configuration = new AppConfiguration();
        ((DefaultLoggingFactory) configuration.getLoggingFactory()).setAppenders(ImmutableList.of(
                new ThrottlingFileAppenderFactory() {
                    @Override
                    public List<WeakReference<ThrottlingAppender>> getAppenders() {
                        // The first flush throws, and later ones delegate normally, so the test
                        // can see whether the schedule outlives a failed run.
                        if (flushes.incrementAndGet() == 1) {
                            throw new IllegalStateException("appender failed");
                        }
                        return super.getAppenders();
                    }
                }));
        try (LogCapture capture = new LogCapture()) {
            startModule();
            // Waits up to about 5 seconds for a second flush.
            for (int i = 0; i < 50 && flushes.get() < 2; i++) {
                Thread.sleep(100);
            }
            assertTrue(capture.text(), capture.text().contains("Error occurred while flushing throttled messages"));
        }
        // A second flush after the failed first one shows the scheduled task kept running.
        assertTrue("flushes after the failed one", flushes.get() >= 2);
    }
}
