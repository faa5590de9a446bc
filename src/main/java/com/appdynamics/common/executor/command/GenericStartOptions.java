/*
 * Holds the args4j-parsed -f/--force-start flag for start commands, and inherits the -D system
 * property list and its conversion to Properties from SystemPropertiesOptions.
 */
package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.util.Args4jHelper;

import org.kohsuke.args4j.Option;

public class GenericStartOptions extends SystemPropertiesOptions {

    /**
     * Defaults to false. The -D overrides come from SystemPropertiesOptions, which this toString
     * leaves out.
     */
    @Option(required = false, name = "-f", aliases = "--force-start", usage = "Stop forcibly if the process is running and then start it", metaVar = Args4jHelper.MetaVars.BOOLEAN)
    private boolean forceStart = false;

    public boolean isForceStart() {
        return this.forceStart;
    }

    /**
     * Args4j sets the annotated field directly through reflection, so command-line parsing does
     * not call this setter.
     */
    public void setForceStart(final boolean forceStart) {
        this.forceStart = forceStart;
    }

    @Override
    public String toString() {
        return "GenericStartOptions(forceStart=" + this.isForceStart() + ")";
    }

}
