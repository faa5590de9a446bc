package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Command;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.util.Args4jHelper;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.kohsuke.args4j.Argument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements "help" command. Will list out all available commands to the user along with suggestions.
 *
 */
public class HelpCommand implements Command {

    private static final Logger log = LoggerFactory.getLogger(HelpCommand.class);

    /**
     * Options for this help command
     *
     */
    static final HelpOptions HELP_OPTIONS = new HelpOptions();

    /**
     * The list of visible commands not marked as hidden.
     */
    final List<Command> commands;

    /**
     * This takes in the full list of commands on the set. The commands that are Hidden will be excluded here.
     *
     * @param commands
     *            commands
     */
    public HelpCommand(List<Command> commands) {
        // Hidden commands are dropped once, into a new list, so later changes to the passed list
        // are not seen.
        this.commands = readVisibleCommands(commands);
    }

    @Override
    public Options getOptions() {
        return HELP_OPTIONS;
    }

    /**
     * Executes the help command. Will list out all available commands to the user along with suggestions.
     */
    @Override
    public final void execute(Arguments arguments) {
        // 1. List all commands with their descriptions
        // 2. Start checking to see if the first argument is close
        // 3. Print out help text along with suggestions
        Pair<String, Optional<Command>> pair = listAllAndSuggest(arguments);
        // The help text goes to the log at info level, not straight to the console.
        log.info(pair.getLeft());
    }

    /**
     * Filters out hidden commands so we don't show them in a list of commands.
     *
     * @param commands
     *            commands
     * @return visibleCommands
     */
    private static List<Command> readVisibleCommands(List<Command> commands) {
        // Filter out hidden commands
        List<Command> visibleCommands = new ArrayList<>();

        for (Command command : commands) {
            if (!command.getOptions().isHidden()) {
                visibleCommands.add(command);
            }
        }
        return visibleCommands;
    }

    /**
     * Display the usage of every command.
     *
     * @param arguments
     *            arguments
     * @return left is help message, right is command to suggest
     */
    public final Pair<String, Optional<Command>> listAllAndSuggest(Arguments arguments) {
        StringBuilder sb = new StringBuilder();
        Command suggestedCommand = null;
        sb.append("\n").append("You provided [");
        Joiner.on(' ').appendTo(sb, arguments.getItems());
        sb.append("]\n\n").append("Your options are:\n\n");

        LinkedList<Pair<Integer, Command>> commandsByMatchDistance = new LinkedList<>();

        // A missing first word is treated as an empty string.
        String givenFirstWord = StringUtils.trimToEmpty(arguments.extractFirstWordIfPresent());

        for (Command command : commands) {
            String commandName = command.getOptions().getName();
            // getFuzzyDistance returns a similarity score: higher means closer, and 0 means no
            // characters matched.
            int matchDistance = StringUtils.getFuzzyDistance(givenFirstWord, commandName, Locale.ENGLISH);
            commandsByMatchDistance.add(new ImmutablePair<>(matchDistance, command));

            sb.append(command.getOptions().getUsage()).append("\n");
        }

        Collections.sort(commandsByMatchDistance, new Comparator<Pair<Integer, Command>>() {

            @Override
            public int compare(Pair<Integer, Command> o1, Pair<Integer, Command> o2) {
                return o1.getLeft().compareTo(o2.getLeft());
            }
        });

        if (commandsByMatchDistance.size() > 0) {
            log.debug("Suggestions {}", commandsByMatchDistance);
            // The list is sorted ascending, so the last entry has the highest score. Among equal
            // top scores, the stable sort keeps the later-listed command last.
            Pair<Integer, Command> closestMatchingPair = commandsByMatchDistance.getLast();
            // A score of 0 gives no suggestion. With no first word, every score is 0.
            if (closestMatchingPair.getLeft() > 0) {
                suggestedCommand = closestMatchingPair.getRight();
                String suggestedCommandName = suggestedCommand.getOptions().getName();
                // An exact name match still returns that command as the suggestion but adds no
                // "Did you mean" text.
                if (!suggestedCommandName.equals(givenFirstWord)) {
                    sb.append("\nDid you mean [").append(suggestedCommandName).append("]?");
                }
            }
        }

        return new ImmutablePair<>(sb.toString(), Optional.fromNullable(suggestedCommand));
    }

    /**
     * The options for the help command.
     *
     */
    static class HelpOptions implements Options {
        /**
         * The name of the command
         */
        static final String OPTION_NAME = "help";

        @Override
        public String getName() {
            return OPTION_NAME;
        }

        @Override
        public String getUsage() {
            return OPTION_NAME + ' ' + Args4jHelper.extractUsage(new ParsedArguments());
        }

        @Override
        public boolean isHidden() {
            return false; // it's not hidden
        }

        @Override
        public boolean canExecute(Arguments arguments) {
            final String[] items = arguments.getItems();
            // Only an exact, case-sensitive "help" as the first item selects this command.
            return items != null && items.length > 0 && items[0].equals(OPTION_NAME);
        }

    }

    /**
     * Collects and ignores any other arguments provided to the help command.
     *
     */
    @Data
    public static class ParsedArguments {
        /**
         * List of any argument that doesn't match an option.
         */
        @Argument(required = false, usage = "Print options", metaVar = " ")
        private List<String> ignored;
    }

}
