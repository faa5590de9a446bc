/*
 * Checks that InstrumentationModule binds MetricsRegistry to ADMetricsRegistry when enabled and to
 * NoOpMetricsRegistry when disabled. With the enabled registry, each metric update is reported to
 * the agent, and the test reads what AgentEntryPoint recorded. That record is shared across tests,
 * so each check notes its size first and compares only later entries.
 */
package com.appdynamics.common.util.instrument.guice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.appdynamics.common.util.instrument.metrics.TimerContext;
import com.appdynamics.common.util.instrument.registry.ADMetricsRegistry;
import com.appdynamics.common.util.instrument.registry.MetricsRegistry;
import com.appdynamics.common.util.instrument.registry.NoOpMetricsRegistry;
import com.google.inject.Guice;
import com.singularity.ee.agent.appagent.AgentEntryPoint;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

public class InstrumentationModuleTest {

    /**
     * Builds a new injector on each call, so each test gets its own registry instance.
     */
    private static MetricsRegistry registry(boolean enabled) {
        InstrumentationConfig config = new InstrumentationConfig();
        config.setEnabled(enabled);
        InstrumentationModule module = new InstrumentationModule();
        module.setConfiguration(config);
        return Guice.createInjector(module).getInstance(MetricsRegistry.class);
    }

    /** What the agent received since the first {@code from} reports. */
    private static List<String> reportedSince(int from) {
        List<AgentEntryPoint.Metric> all = AgentEntryPoint.getReportedMetrics();
        // Each entry's toString has the form "[name] = [value] AGGREGATOR/TIME/CLUSTER".
        return all.subList(from, all.size()).stream().map(Object::toString).collect(Collectors.toList());
    }

    @Test
    public void enabledRegistryReportsToTheAgent() throws Exception {
        MetricsRegistry registry = registry(true);
        assertTrue(registry instanceof ADMetricsRegistry);
        // The same name returns the same instance, so separate lookups update one metric.
        assertSame(registry.counter("c"), registry.counter("c"));
        assertSame(registry.gauge("g"), registry.gauge("g"));
        assertSame(registry.meter("m"), registry.meter("m"));
        assertSame(registry.histogram("h"), registry.histogram("h"));
        assertSame(registry.timer("t"), registry.timer("t"));

        int before = AgentEntryPoint.getReportedMetrics().size();
        // Each inc reports its own increment, 5 then 1, not a running total.
        registry.counter("c").inc(5);
        registry.counter("c").inc();
        registry.gauge("g").update(42);
        registry.meter("m").mark();
        // A histogram or timer update reports four values, named "name|p75", "name|p95",
        // "name|p99" and "name|mean". With one sample, all four equal that sample.
        registry.histogram("h").update(7);
        // 2,500 microseconds shows up as 2, so timer values are whole milliseconds.
        registry.timer("t").record(2_500, TimeUnit.MICROSECONDS);
        String avg = "AVERAGE/AVERAGE/INDIVIDUAL";
        assertEquals(Arrays.asList("[c] = [5] SUM/SUM/COLLECTIVE", "[c] = [1] SUM/SUM/COLLECTIVE",
                "[g] = [42] OBSERVATION/CURRENT/INDIVIDUAL", "[m] = [1] SUM/AVERAGE/COLLECTIVE",
                "[h|p75] = [7] " + avg, "[h|p95] = [7] " + avg, "[h|p99] = [7] " + avg, "[h|mean] = [7] " + avg,
                "[t|p75] = [2] " + avg, "[t|p95] = [2] " + avg, "[t|p99] = [2] " + avg, "[t|mean] = [2] " + avg),
                reportedSince(before));

        before = AgentEntryPoint.getReportedMetrics().size();
        // time() starts timing, and closing the context records the elapsed time, which sends the
        // four reports.
        try (TimerContext ignored = registry.timer("timed").time()) {
            Thread.sleep(20);
        }
        List<AgentEntryPoint.Metric> all = AgentEntryPoint.getReportedMetrics();
        assertEquals(before + 4, all.size());
        // Index before + 3 is the fourth report, the mean, after p75, p95 and p99.
        AgentEntryPoint.Metric mean = all.get(before + 3);
        assertEquals("timed|mean", mean.name);
        // The mean must cover at least the 20 ms slept. The upper bound is wide to allow for slow
        // machines, and it also rules out micro- or nanosecond values.
        assertTrue(String.valueOf(mean.value), mean.value >= 20 && mean.value < 10_000);
    }

    @Test
    public void disabledRegistryReportsNothing() throws Exception {
        MetricsRegistry registry = registry(false);
        assertTrue(registry instanceof NoOpMetricsRegistry);
        int before = AgentEntryPoint.getReportedMetrics().size();
        registry.counter("c").inc(5);
        registry.gauge("g").update(42);
        registry.meter("m").mark(3);
        registry.histogram("h").update(7);
        registry.timer("t").record(2, TimeUnit.SECONDS);
        // Even a timed block reports nothing when instrumentation is off.
        try (TimerContext ignored = registry.timer("t").time()) {
            Thread.sleep(1);
        }
        assertEquals(Arrays.asList(), reportedSince(before));
    }
}
