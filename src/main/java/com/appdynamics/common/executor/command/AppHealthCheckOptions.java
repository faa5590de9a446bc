/*
 * Defines the check-health option set. It matches only when the first argument is exactly
 * check-health, and it parses arguments through Args4jHelper into a ParsedArguments bean that
 * AppHealthCheckCommand reads. Each bean field carries args4j annotations that give its flags and
 * usage text.
 */
package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.util.Args4jHelper;

import java.util.LinkedList;
import java.util.List;

import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.StringArrayOptionHandler;

public class AppHealthCheckOptions implements Options {

    public static final String OPTION_NAME = "check-health";

    @Override
    public String getName() {
        return OPTION_NAME;
    }

    @Override
    public String getUsage() {
        // The usage is the command name followed by the text Args4jHelper builds from a fresh
        // ParsedArguments instance.
        return OPTION_NAME + " " + Args4jHelper.extractUsage(new ParsedArguments());
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean canExecute(Arguments arguments) {
        String[] items = arguments.getItems();
        // The match is exact and case-sensitive; an empty item array never matches.
        return items != null
                && items.length > 0
                && items[0].equals(OPTION_NAME);
    }

    /**
     * Each call fills a new bean, so separate parses share no state.
     */
    public ParsedArguments parse(Arguments arguments) {
        ParsedArguments parsedArguments = new ParsedArguments();
        Args4jHelper.transform(arguments, parsedArguments);
        return parsedArguments;
    }

    public static class ParsedArguments {

        /**
         * StringArrayOptionHandler lets one flag take several values, for example -p a.properties
         * b.properties, and collects them all into the list.
         */
        @Option(required = false, name = AppConstants.PROPERTIES_FLAG_SHORT, aliases = AppConstants.PROPERTIES_FLAG_LONG,
                usage = "Path to the properties file (" + Args4jHelper.MetaVars.MULTI_VALUE_USAGE + ")", metaVar = Args4jHelper.MetaVars.PATH,
                handler = StringArrayOptionHandler.class)
        List<String> pathsToProperties = new LinkedList<>();
        @Option(required = false, name = "-hp", aliases = "--host-and-port",
                usage = "Application host name or IP:HTTP admin port (" + Args4jHelper.MetaVars.MULTI_VALUE_USAGE + ")",
                handler = StringArrayOptionHandler.class)
        List<String> hostsAndPorts = new LinkedList<>();
        /**
         * A boolean flag that defaults to false; passing -v makes the command log each response
         * body along with its status.
         */
        @Option(required = false, name = "-v", aliases = "--verbose", metaVar = Args4jHelper.MetaVars.BOOLEAN, usage = "Verbose output")
        boolean verbose = false;

        public ParsedArguments() {
        }

        public List<String> getPathsToProperties() {
            return this.pathsToProperties;
        }

        public List<String> getHostsAndPorts() {
            return this.hostsAndPorts;
        }

        public boolean isVerbose() {
            return this.verbose;
        }

        public void setPathsToProperties(List<String> pathsToProperties) {
            this.pathsToProperties = pathsToProperties;
        }

        public void setHostsAndPorts(List<String> hostsAndPorts) {
            this.hostsAndPorts = hostsAndPorts;
        }

        public void setVerbose(boolean verbose) {
            this.verbose = verbose;
        }

        @Override
        public String toString() {
            return "AppHealthCheckOptions.ParsedArguments(pathsToProperties=" + this.getPathsToProperties() + ", hostsAndPorts=" + this.getHostsAndPorts() + ", verbose=" + this.isVerbose() + ")";
        }
    }
}
