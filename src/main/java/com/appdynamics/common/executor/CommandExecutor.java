/*
 * Dispatches arguments to the first command whose options accept them, and falls back to a help
 * command that is put at the head of the list.
 */
package com.appdynamics.common.executor;

import com.appdynamics.common.executor.command.HelpCommand;

import java.util.List;

public class CommandExecutor {

    final List<Command> commands;
    final Command helpCommand;

    public CommandExecutor(List<Command> commands) {
        this.commands = commands;
        helpCommand = new HelpCommand(commands);
        // This changes the caller's list, so the list must be modifiable; help is then tested
        // first for a match.
        commands.add(0, helpCommand);
    }

    public void execute(Arguments arguments) {
        for (Command command : commands) {
            if (command.getOptions().canExecute(arguments)) {
                command.execute(arguments);
                return;
            }
        }

        helpCommand.execute(arguments);
    }

}
