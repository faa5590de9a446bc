package com.appdynamics.common.framework;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public abstract class Constants {

    /**
     * Log events carrying this marker are never throttled.
     */
    public static final Marker DO_NOT_THROTTLE = MarkerFactory.getMarker("DO_NOT_THROTTLE");

    private Constants() {
    }
}
