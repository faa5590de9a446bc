package com.appdynamics.common.executor.command.shim;

import com.appdynamics.common.executor.Arguments;

/**
 * Turns a shim's parsed arguments into the arguments of a tool command.
 */
public interface ShimToServiceRegistryCaller {

    Arguments call(ShimParsedArguments parsedArguments);
}
