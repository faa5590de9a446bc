/*
 * Defines the stop command's options: argument lists whose first item is exactly "stop" are
 * accepted, and the rest is parsed by Args4jHelper into ParsedArguments. That class holds the
 * graceful wait, a force flag and the positional pid file names, and Lombok's @Data generates the
 * getters AppStopCommand reads.
 */
package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.util.Args4jHelper;

import java.util.List;

import javax.validation.constraints.Min;

import lombok.Data;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.Option;

public class AppStopOptions implements Options {

    public static final String OPTION_NAME = "stop";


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

        // Null or empty item arrays never match.
        return items != null && items.length > 0 && items[0].equals(OPTION_NAME);
    }

    public ParsedArguments parse(Arguments arguments) {
        ParsedArguments parsedArguments = new ParsedArguments();

        Args4jHelper.transform(arguments, parsedArguments);

        return parsedArguments;
    }


    @Data
    public static class ParsedArguments {
        @Min(0)
        @Option(name = "-w",
            aliases = "--wait-seconds",
            required = false,
            usage = "Time in seconds to wait for process to exit after issuing graceful stop signal",
            metaVar = Args4jHelper.MetaVars.NUMBER)
        private int gracefulStopWaitSecs = AppConstants.DEFAULT_WAIT_TIME_IN_SECONDS;

        /**
         * The option name is the same constant AppStartCommand passes when it force-stops, so
         * renaming it changes both commands. As a boolean option it is set by its presence and
         * takes no value.
         */
        @Option(name = AppConstants.FORCE_STOP_FLAG,
            aliases = "--force-stop",
            required = false,
            usage = "Stop forcibly if the process did not stop even " +
                "after graceful stop signal was issued",
            metaVar = Args4jHelper.MetaVars.BOOLEAN)
        private boolean forceStop = false;


        /**
         * Positional names after the options; the field is null when none are given, and execute
         * then scans the home directory. Each name is resolved against that directory.
         */
        @Argument(usage = "File names. Each file contains the process id of " +
            "the process that needs to be stopped. If file names are not " +
            "provided then file names ending with [.id] are read.",
            metaVar = "TYPE_FILE_NAMES")
        private List<String> arguments;
    }

}
