/*
 * Declares a single stop call for components that can be shut down.
 */
package com.appdynamics.common.util.lifecycle;

public interface Stoppable {

    void stop();
}
