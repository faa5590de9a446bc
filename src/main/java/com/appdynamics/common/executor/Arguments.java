/*
 * Wraps a command line's words, rejecting a null array, and hands back the first word so a command
 * can be chosen by it.
 */
package com.appdynamics.common.executor;

import com.google.common.base.Preconditions;

public class Arguments {
    private final String[] items;

    public Arguments(String... items) {
        Preconditions.checkNotNull(items);
        this.items = items;
    }

    public String extractFirstWordIfPresent() {
        return this.items != null && this.items.length > 0 ? this.items[0] : null;
    }

    public String[] getItems() {
        return this.items;
    }
}
