/*
 * Holds the one option a shim parses: an optional, hidden dry-run string that args4j writes into
 * the private field and getDryRun reads back, null when the flag is absent.
 */
package com.appdynamics.common.executor.command.shim;

import com.appdynamics.common.executor.command.AppConstants;
import com.appdynamics.common.executor.util.Args4jHelper;

import org.kohsuke.args4j.Option;

public class ShimParsedArguments {

    @Option(name = AppConstants.DRY_RUN_FLAG_SHORT,
        aliases = AppConstants.DRY_RUN_FLAG_LONG,
        required = false,
        hidden = true,
        usage = Args4jHelper.MetaVars.DRY_RUN_USAGE,
        metaVar = Args4jHelper.MetaVars.STRING)
    private String dryRun;

    public String getDryRun() {
        return dryRun;
    }
}
