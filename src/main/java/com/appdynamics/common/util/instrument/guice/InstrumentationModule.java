/*
 * Guice module that supplies one MetricsRegistry per injector: an agent-backed registry when the
 * configuration's enabled flag is true, otherwise a no-op registry.
 */
package com.appdynamics.common.util.instrument.guice;

import com.appdynamics.common.framework.util.Module;
import com.appdynamics.common.util.instrument.registry.ADMetricsRegistry;
import com.appdynamics.common.util.instrument.registry.MetricsRegistry;
import com.appdynamics.common.util.instrument.registry.NoOpMetricsRegistry;
import com.google.inject.Provides;
import com.google.inject.Singleton;

/**
 * Registers as a Guice <tt>Module</tt> that configures the <tt>MetricsRegistry</tt> instance for
 * the AppD instrumentation.
 */

public class InstrumentationModule extends Module<InstrumentationConfig> {

    @Provides @Singleton
    MetricsRegistry provideMetricRegistry() {
        // The flag is read the first time the provider runs, and @Singleton keeps that result, so
        // later configuration changes do not switch registries within the injector.
        if (getConfiguration().getEnabled()) {
            return new ADMetricsRegistry();
        } else {
            return new NoOpMetricsRegistry();
        }
    }
}
