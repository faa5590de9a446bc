/*
 * Contract for a runnable command: the options that select it, plus execution.
 */
package com.appdynamics.common.executor;

public interface Command {

    Options getOptions();

    void execute(Arguments arguments);

}
