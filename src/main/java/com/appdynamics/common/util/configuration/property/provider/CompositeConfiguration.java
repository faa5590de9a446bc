package com.appdynamics.common.util.configuration.property.provider;

import com.netflix.config.ConcurrentCompositeConfiguration;

/**
 * The resolvers of a builder; the first added that holds a key answers for it.
 */
public class CompositeConfiguration extends ConcurrentCompositeConfiguration {
}
