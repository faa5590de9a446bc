/*
 * Resolves names from a given non-null map; a name absent from the map, or mapped to null,
 * resolves to null.
 */
package com.appdynamics.common.util.var;

import com.google.common.base.Preconditions;

import java.util.Map;

public class MapBasedVariableResolver implements VariableResolver {

    private final Map<String, String> values;

    public MapBasedVariableResolver(Map<String, String> values) {
        this.values = Preconditions.checkNotNull(values);
    }

    @Override
    public String resolve(String name) {
        return values.get(name);
    }
}
