/*
 * Walks one host application through the library in a fixed order: typed configuration from system
 * properties and a properties file, Guice-built metrics, a cluster lock over a JVM lock, a shim's
 * arguments turned into a start command, and throttled logging set up from YAML. Each step writes
 * its inputs into a fresh temp directory and prints what it gets back. The logging step is shut
 * down through the throttling module before the log file is read.
 */
package example;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Command;
import com.appdynamics.common.executor.CommandExecutor;
import com.appdynamics.common.executor.command.AbstractShimToServiceRegistryCaller;
import com.appdynamics.common.executor.command.AppStartCommand;
import com.appdynamics.common.executor.command.shim.ShimParsedArguments;
import com.appdynamics.common.executor.util.Args4jHelper;
import com.appdynamics.common.framework.AppConfiguration;
import com.appdynamics.common.util.configuration.property.ConfigurationProperties;
import com.appdynamics.common.util.configuration.property.ConfigurationPropertiesBuilder;
import com.appdynamics.common.util.datetime.TimeUnitConfiguration;
import com.appdynamics.common.util.instrument.guice.InstrumentationConfig;
import com.appdynamics.common.util.instrument.guice.InstrumentationModule;
import com.appdynamics.common.util.instrument.metrics.TimerContext;
import com.appdynamics.common.util.instrument.registry.MetricsRegistry;
import com.appdynamics.common.util.locks.InterProcessClusterLock;
import com.appdynamics.common.util.locks.InterProcessLock;
import com.appdynamics.common.util.log.throttle.LogThrottlingModule;
import com.appdynamics.common.util.log.throttle.LogThrottlingModuleConfiguration;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Guice;

import io.dropwizard.configuration.YamlConfigurationFactory;
import io.dropwizard.jackson.Jackson;
import io.dropwizard.validation.BaseValidator;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.slf4j.LoggerFactory;

/**
 * Does a host application's part, and no more, to show how the library is used. Run it with
 * tool-executor.jar on the class path, from the directory that holds target/home.
 */
public final class LibraryExample {

    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("library-example");

        // Typed configuration: system properties first, then a properties file
        Path properties = Files.write(dir.resolve("example.properties"),
            Arrays.asList("greeting=Hello", "retries=3", "timeout=30 SECONDS", "ports=8080, 8081"));
        // Set before build, so the system-property resolver, asked first, gives this greeting
        // instead of the file's "Hello".
        System.setProperty("greeting", "Hello from a system property");
        ConfigurationProperties configuration = new ConfigurationPropertiesBuilder()
            .addSystemPropertiesResolver()
            .addPropertiesFileResolver(properties.toString())
            .build();
        System.out.println("greeting = " + configuration.getString("greeting", null));
        System.out.println("retries = " + configuration.getInt("retries", 0));
        // The file's "30 SECONDS" is parsed into a TimeUnitConfiguration; the one-minute default
        // is used only when the key is absent.
        System.out.println("timeout = " + configuration.getTimeUnitConfiguration("timeout", new TimeUnitConfiguration(1, TimeUnit.MINUTES)));
        // "8080, 8081" is split on the "," separator into integers, and get() reads the list's
        // current value.
        System.out.println("ports = " + configuration.getDynamicIntegerList("ports", null, ",", null).get());

        // Metrics: the agent stand-in logs each reported value
        InstrumentationConfig instrumentationConfig = new InstrumentationConfig();
        instrumentationConfig.setEnabled(true);
        InstrumentationModule instrumentation = new InstrumentationModule();
        instrumentation.setConfiguration(instrumentationConfig);
        // The config must be set on the module before the injector is created, since the registry
        // comes from that injector.
        MetricsRegistry metrics = Guice.createInjector(instrumentation).getInstance(MetricsRegistry.class);
        metrics.counter("example|requests").inc();
        metrics.gauge("example|threads").update(Thread.activeCount());
        metrics.meter("example|bytes").mark(512);
        metrics.histogram("example|size").update(42);
        // Closing the context at the end of the try block stops the timer, so it records the
        // roughly 5 ms sleep.
        try (TimerContext ignored = metrics.timer("example|latency").time()) {
            Thread.sleep(5);
        }

        // The cluster lock, over a lock factory of the caller's own
        ReentrantLock jvmLock = new ReentrantLock();
        // Every lock id maps to the same JVM lock, so all ids exclude each other, and only within
        // this process.
        InterProcessClusterLock clusterLock = new InterProcessClusterLock(lockId -> new InterProcessLock() {
            @Override
            public boolean acquire(long time, TimeUnit unit) throws InterruptedException {
                return jvmLock.tryLock(time, unit);
            }

            @Override
            public void release() {
                // ReentrantLock throws IllegalMonitorStateException unless the thread that
                // acquired it is the one that unlocks it.
                jvmLock.unlock();
            }
        });
        // Waits up to one second for the lock, then runs the callable while holding it.
        System.out.println("locked task: " + clusterLock.acquireAndExecute("example-lock",
            new TimeUnitConfiguration(1, TimeUnit.SECONDS), () -> "ran while holding the lock").get());

        // A shim's arguments, with a dry-run marker, handed to the tool's command executor
        ShimParsedArguments shimArguments = new ShimParsedArguments();
        // args4j fills the annotated dryRun field of shimArguments with the single-space value.
        Args4jHelper.transformAll(new Arguments("-dr", " "), shimArguments);
        Arguments startArguments = new AbstractShimToServiceRegistryCaller() {
            @Override
            protected Arguments internalCall(ShimParsedArguments parsedArguments) {
                // The path is relative, so it resolves against the working directory; the start
                // command then needs that file, its process name, the yml and the vm options, or
                // it throws.
                return new Arguments("start", "-p", "target/home/conf/app.properties");
            }
        }.call(shimArguments);
        List<Command> commands = new ArrayList<>();
        commands.add(new AppStartCommand("stub.app.ManagedApplication"));
        new CommandExecutor(commands).execute(startArguments);

        // Logging from YAML with a throttling-file appender, flushed by LogThrottlingModule
        Path logFile = dir.resolve("example.log");
        Path yaml = Files.write(dir.resolve("example.yml"), Arrays.asList(
            "logging:",
            "  appenders:",
            "    - type: throttling-file",
            "      currentLogFilename: " + logFile,
            "      archive: false"));
        // The "dw" prefix lets system properties such as dw.logging.level override values in the
        // YAML.
        AppConfiguration appConfiguration = new YamlConfigurationFactory<>(AppConfiguration.class,
            BaseValidator.newValidator(), Jackson.newObjectMapper(), "dw").build(yaml.toFile());
        appConfiguration.getLoggingFactory().configure(new MetricRegistry(), "example");
        LogThrottlingModule throttling = new LogThrottlingModule();
        throttling.setConfiguration(new LogThrottlingModuleConfiguration());
        // The injector is kept only for its effect on the module; the binding hands the module the
        // configuration whose logging was set up above.
        Guice.createInjector(throttling, binder -> binder.bind(AppConfiguration.class).toInstance(appConfiguration));
        // Five identical errors give the throttling appender a repeat to throttle and summarise.
        for (int i = 0; i < 5; i++) {
            LoggerFactory.getLogger(LibraryExample.class).error("Could not reach the database");
        }

        // A host's shutdown: the module's @PreDestroy method writes the pending summaries
        for (Method method : LogThrottlingModule.class.getDeclaredMethods()) {
            if (method.isAnnotationPresent(PreDestroy.class)) {
                method.setAccessible(true);
                // Invoked with no arguments, so the annotated method must take none; setAccessible
                // allows a non-public one.
                method.invoke(throttling);
            }
        }
        // Resetting stops the appenders, which flushes and closes the file before it is read.
        appConfiguration.getLoggingFactory().reset();
        System.out.println("log file:");
        Files.readAllLines(logFile).forEach(System.out::println);
    }
}
