/*
 * Describes a command's name, usage text, visibility, and whether given arguments select it.
 */
package com.appdynamics.common.executor;

public interface Options {

    String getName();

    String getUsage();

    boolean isHidden();

    boolean canExecute(Arguments arguments);

}
