package com.appdynamics.common.util.var;

public interface VariableResolver {

    /**
     * @return the value of the named variable, or null when it is unknown
     */
    String resolve(String name);
}
