/*
 * Property keys read from application properties: JVM heap limits and options under the ad.jvm.
 * prefix, and the process name.
 */
package com.appdynamics.common.executor.command;

public abstract class AppPropertyKeys {

    public static final String PREFIX_JVM = "ad.jvm.";
    public static final String MAX_HEAP_SIZE = PREFIX_JVM + "heap.max";
    public static final String MIN_HEAP_SIZE = PREFIX_JVM + "heap.min";
    public static final String VM_OPTIONS = PREFIX_JVM + "options.name";

    public static final String PROCESS_NAME = "ad.process.name";

    private AppPropertyKeys() {
    }
}
