package com.appdynamics.common.util.instrument.guice;

import lombok.Data;

/**
 * Configuration of the {@link InstrumentationModule}; reporting is off unless enabled.
 */
@Data
public class InstrumentationConfig {

    private Boolean enabled = false;
}
