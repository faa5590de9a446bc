/*
 * Starts a named Windows service by running "sc start <name>" through SubProcessManager after
 * parsing the required service name. Any failure while building or running the command is rethrown
 * wrapped in a RuntimeException.
 */
package com.appdynamics.common.executor.command.windows;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Command;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.command.SubProcessManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command which can be used to start windows services.
 *
 */
public class AppStartServiceCommand implements Command
{
  private static final Logger log = LoggerFactory.getLogger(AppStartServiceCommand.class);
  private static final AppStartServiceOptions START_SERVICE_OPTIONS = new AppStartServiceOptions();

  private final List<String> commandLineArguments = new ArrayList<String>();
  public Options getOptions()
  {
    return START_SERVICE_OPTIONS;
  }

  public void execute(Arguments arguments)
  {
    AppStartServiceOptions.ParsedArguments parsedArguments = START_SERVICE_OPTIONS.parse(arguments);
    try
    {
      // For the service "AppDynamics My App C1P" the list becomes [sc, start, AppDynamics My App
      // C1P], with the name kept as one item despite its spaces.
      commandLineArguments.add(AppServiceConstants.SC);
      commandLineArguments.add("start");
      commandLineArguments.add(parsedArguments.getServiceName());

      executeCommand(commandLineArguments);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Package-private; the only call to SubProcessManager in this class goes through here.
   */
  void executeCommand(List<String> commandLineArguments)
  {
    SubProcessManager.execute(commandLineArguments);
  }
}
