/*
 * Describes the start command: it accepts argument lists whose first item is exactly "start",
 * fills a new ParsedArguments through Args4jHelper, and derives usage text from that class's
 * annotations. ParsedArguments adds a required properties path and a hidden dry-run separator to
 * the options it inherits from GenericStartOptions.
 */
package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.util.Args4jHelper;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.kohsuke.args4j.Option;

public class AppStartOptions implements Options {

    public static final String OPTION_NAME = "start";

    @Override
    public String getName() {
        return OPTION_NAME;
    }

    @Override
    public String getUsage() {
        return OPTION_NAME + " " + Args4jHelper.extractUsage(new ParsedArguments());
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean canExecute(Arguments arguments) {
        String[] items = arguments.getItems();

        // Null or empty item arrays never match; the comparison is case-sensitive.
        return items != null && items.length > 0 && items[0].equals(OPTION_NAME);
    }


    public ParsedArguments parse(Arguments arguments) {
        ParsedArguments parsedArguments = new ParsedArguments();

        Args4jHelper.transform(arguments, parsedArguments);

        return parsedArguments;
    }

    @Getter
    @Setter
    @ToString
    public static class ParsedArguments extends GenericStartOptions {
        @NotNull
        @Option(name = AppConstants.PROPERTIES_FLAG_SHORT,
            aliases = AppConstants.PROPERTIES_FLAG_LONG,
            required = true,
            usage = "Path to the properties file",
            metaVar = Args4jHelper.MetaVars.PATH)
        private String pathToProperties;

        /**
         * Null or empty means a real launch; any other text is used as the separator between the
         * logged arguments.
         */
        @Option(name = AppConstants.DRY_RUN_FLAG_SHORT,
            aliases = AppConstants.DRY_RUN_FLAG_LONG,
            required = false,
            hidden = true,
            usage = Args4jHelper.MetaVars.DRY_RUN_USAGE,
            metaVar = Args4jHelper.MetaVars.STRING)
        private String dryRun;
    }

}
