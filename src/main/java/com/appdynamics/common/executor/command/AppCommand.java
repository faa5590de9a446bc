/*
 * Command that also reports whether a yml argument should be added.
 */
package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.Command;

public interface AppCommand extends Command {

    boolean addYmlToArguments();
}
