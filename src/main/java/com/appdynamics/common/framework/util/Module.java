package com.appdynamics.common.framework.util;

import com.google.inject.AbstractModule;

/**
 * A Guice module with a configuration. The module's own @Inject members run once the injector is
 * built.
 */
public abstract class Module<C> extends AbstractModule {

    private C configuration;

    public C getConfiguration() {
        return configuration;
    }

    public void setConfiguration(C configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void configure() {
        requestInjection(this);
    }
}
