/*
 * Removes a Windows service by running the executable at
 * CommandHelper.getPathToApacheDaemonsExecutor with a single argument that names the service.
 * Errors from the path lookup or the execution are rethrown inside a RuntimeException.
 */
package com.appdynamics.common.executor.command.windows;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Command;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.command.CommandHelper;
import com.appdynamics.common.executor.command.SubProcessManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command which can be used to uninstall the application as a service.
 *
 */
public class AppUninstallServiceCommand implements Command
{
  private static final Logger log = LoggerFactory.getLogger(AppUninstallServiceCommand.class);
  private static final AppUninstallServiceOptions UNINSTALL_OPTIONS =  new AppUninstallServiceOptions();

  private final List<String> commandLineArguments = new ArrayList<String>();
  public Options getOptions()
  {
    return UNINSTALL_OPTIONS;
  }


  public void execute(Arguments arguments)
  {
    AppUninstallServiceOptions.ParsedArguments parsedArguments = UNINSTALL_OPTIONS.parse(arguments);
    try
    {
      // The path is resolved on each execute call and converted to a string to serve as the
      // program item.
      commandLineArguments.add(CommandHelper.getPathToApacheDaemonsExecutor().toString());
      // The uninstall prefix, the "//" flag and the name are joined without spaces, as in
      // "//DS//AppDynamics My App C1P", and passed as one item.
      commandLineArguments.add(AppServiceConstants.AD_UNINSTALL_ARG_PREFIX + AppServiceConstants.AD_ARGUMENT_FLAG + parsedArguments.getServiceName());

      SubProcessManager.execute(commandLineArguments);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
}
