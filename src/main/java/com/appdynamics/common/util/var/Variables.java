package com.appdynamics.common.util.var;

import org.apache.commons.lang3.text.StrLookup;
import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Static helpers only.
 */
public abstract class Variables {

    private Variables() {
    }

    /**
     * System properties and the environment first, then the custom resolver.
     */
    public static ChainedVariableResolver newResolverChainPlusCustomResolver(VariableResolver custom) {
        return new ChainedVariableResolver(SystemPropertyResolver.INSTANCE, custom);
    }

    /**
     * Replaces every ${name}, also inside resolved values; unknown names are left as they are.
     */
    public static String resolve(String text, final VariableResolver resolver) {
        return new StrSubstitutor(new StrLookup<String>() {
            @Override
            public String lookup(String key) {
                return resolver.resolve(key);
            }
        }).replace(text);
    }
}
