package com.appdynamics.common.util.var;

/**
 * A system property, else the environment variable of the same name.
 */
public enum SystemPropertyResolver implements VariableResolver {
    INSTANCE;

    @Override
    public String resolve(String name) {
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }
}
