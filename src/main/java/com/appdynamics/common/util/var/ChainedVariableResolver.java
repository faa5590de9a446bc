/*
 * Resolves a name by asking an ordered list of resolvers in turn and returning the first non-null
 * value, else null.
 */
package com.appdynamics.common.util.var;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Asks each resolver in turn; the first non-null answer wins.
 */
public class ChainedVariableResolver implements VariableResolver {

    private final List<VariableResolver> resolvers;

    public ChainedVariableResolver(VariableResolver... resolvers) {
        // The immutable copy fixes the order, and Guava rejects null resolvers here with a
        // NullPointerException.
        this.resolvers = ImmutableList.copyOf(resolvers);
    }

    @Override
    public String resolve(String name) {
        for (VariableResolver resolver : resolvers) {
            String value = resolver.resolve(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
