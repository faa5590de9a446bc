/*
 * Windows variant of the start command that registers a console control handler when constructed,
 * so Ctrl-C or closing the console stops the started process. The handler reads the process name
 * from the properties file and calls forceStopIfRunning with the home directory. The stop command
 * used is an AppShutdownTaskCommand.
 */
package com.appdynamics.common.executor.command.windows;

import com.appdynamics.common.executor.command.AppPropertyKeys;
import com.appdynamics.common.executor.command.AppShutdownTaskCommand;
import com.appdynamics.common.executor.command.AppStopCommand;
import com.appdynamics.common.executor.command.CommandHelper;

import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppStartCommand extends com.appdynamics.common.executor.command.AppStartCommand
{
  private static final Logger log = LoggerFactory.getLogger(AppStartCommand.class);

  public AppStartCommand(String mainClassName) {
    super(mainClassName);
    try
    {
      WindowsNativeLibrary.INSTANCE.add(new WindowsNativeLibrary.ConsoleCtrlHandler()
      {
        public boolean handle(long event)
        {
          // Returns true for these two events after stopping, and false for any other event.
          if (CTRL_C_EVENT == event || CTRL_CLOSE_EVENT == event)
          {
            log.debug("Running graceful exit on windows");
            stopProcessAndWait();
            return true;
          }
          return false;
        }
      });
    }
    catch (RuntimeException ex)
    {
      // A registration failure is only logged, so construction still succeeds.
      log.warn("Ctrl-c handler may not work", ex);
    }
  }

  private void stopProcessAndWait() {
    Path pathToProperties = getPathToProperties();
    try
    {
      // Without a properties path nothing is stopped; any error is logged rather than thrown, so
      // the handler still returns true.
      if (pathToProperties != null)
      {
        Properties p = CommandHelper.readProperties(pathToProperties);
        String processName = CommandHelper.readProperty(p, AppPropertyKeys.PROCESS_NAME);
        Path homeDir = CommandHelper.getPathToHomeDir();
        forceStopIfRunning(processName, homeDir);
      }
    }
    catch (Throwable t)
    {
      log.error("Error occurred while stopping the process", t);
    }
  }

  @Override
  protected AppStopCommand getAppStopCommand()
  {
    return new AppShutdownTaskCommand();
  }
}
