package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.util.Args4jHelper;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.kohsuke.args4j.Option;

/**
 * Options for the "start" command.
 */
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

        // Null or empty items never match; only an exact, case-sensitive "start" as the first item
        // does.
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
        /**
         * Required. Relative paths are turned into absolute paths against the working directory in
         * execute.
         */
        @NotNull
        @Option(name = "-p",
            aliases = "--properties",
            required = true,
            usage = "Path to the properties file",
            metaVar = "TYPE_PATH")
        private String pathToProperties;

        /**
         * Absent or empty means a real launch. Any non-empty value selects a dry run and also
         * becomes the separator placed between arguments, so no system property may contain it.
         */
        @Option(name = "-dr",
            aliases = "--dry-run",
            required = false,
            hidden = true,
            usage = "Prints the command line arguments " +
                    "that would've been used to start the program. " +
                    "A marker text should be provided that gets " +
                    "printed just before the command line. This " +
                    "is useful if the command line has to be extracted " +
                    "(using Grep/Awk) to perform other actions",
            metaVar = "TYPE_STRING")
        private String dryRun;
    }

}
