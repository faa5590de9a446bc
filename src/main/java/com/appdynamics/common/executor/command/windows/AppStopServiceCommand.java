/*
 * Stops a named Windows service with "sc stop <name>", then polls "sc query <name>" about once a
 * second until the reported state is STOPPED or sixty seconds of waiting have passed. A private
 * output handler parses the standard output of each query and sets an AtomicBoolean that the
 * polling loop reads after each query. If the flag never becomes true, an IllegalStateException
 * ends the wait. Every failure reaches the caller wrapped in a RuntimeException.
 */
package com.appdynamics.common.executor.command.windows;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Command;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.command.DefaultProcessHandler;
import com.appdynamics.common.executor.command.SubProcessManager;
import com.appdynamics.common.util.concurrent.ConcurrencyHelper;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppStopServiceCommand implements Command
{
  private static final Logger log = LoggerFactory.getLogger(AppStopServiceCommand.class);
  private static final AppStopServiceOptions STOP_SERVICE_OPTIONS = new AppStopServiceOptions();
  private static final int WAIT_FOR_SHUTDOWN_MAX_SECONDS = 60;
  private static final String STATE_STOPPED = "STOPPED";

  private final List<String> commandLineArguments = new ArrayList<String>();

  public Options getOptions()
  {
    return STOP_SERVICE_OPTIONS;
  }

  public void execute(Arguments arguments)
  {
    AppStopServiceOptions.ParsedArguments parsedArguments = STOP_SERVICE_OPTIONS.parse(arguments);
    try
    {
      String serviceName = parsedArguments.getServiceName();

      commandLineArguments.add(AppServiceConstants.SC);
      commandLineArguments.add("stop");
      commandLineArguments.add(serviceName);
      SubProcessManager.execute(commandLineArguments);

      // The stop request is followed by waiting, so execute returns only once the service reports
      // STOPPED, and throws otherwise.
      waitForServiceShutdown(serviceName);

    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  private void waitForServiceShutdown (String serviceName)
  {
    List<String> serviceQueryCommand = Arrays.asList(AppServiceConstants.SC, AppServiceConstants.SC_QUERY, serviceName);
    final AtomicBoolean shutdownSucceeded = new AtomicBoolean(false);
    ShutdownStatusChecker shutdownStatusChecker = new ShutdownStatusChecker(serviceName, shutdownSucceeded);
    long timeRemainingMillis = TimeUnit.SECONDS.toMillis(WAIT_FOR_SHUTDOWN_MAX_SECONDS);
    long startTimeMillis;

    // Each pass subtracts the time of the query plus the one-second sleep, so a 200 ms query costs
    // 1200 ms and the 60000 ms budget allows about fifty queries.
    while (timeRemainingMillis > 0)
    {
      startTimeMillis = System.currentTimeMillis();
      SubProcessManager.execute(serviceQueryCommand, shutdownStatusChecker);
      // Checked before sleeping, so a stopped service ends the wait without an extra second.
      if (shutdownSucceeded.get()) break;
      ConcurrencyHelper.sleep(TimeUnit.SECONDS.toMillis(1L));
      timeRemainingMillis = timeRemainingMillis - (System.currentTimeMillis() - startTimeMillis);
    }
    // Preconditions.checkState throws IllegalStateException with this message when the flag is
    // still false.
    Preconditions.checkState(shutdownSucceeded.get(), "The service did not shutdown within [" + WAIT_FOR_SHUTDOWN_MAX_SECONDS + "] seconds");
  }

  private static class ShutdownStatusChecker extends DefaultProcessHandler
  {
    private final String serviceName;
    private final AtomicBoolean shutdownSucceeded;
    private ShutdownStatusChecker(String serviceName, AtomicBoolean shutdownSucceeded)
    {
      this.serviceName = serviceName;
      this.shutdownSucceeded = shutdownSucceeded;
    }
    @Override
    public void onStdout (ByteBuffer buffer, boolean closed)
    {
      try
      {
        String output = StandardCharsets.UTF_8.decode(buffer).toString();
        String[] lines=output.split(System.lineSeparator());
        // The state is taken from the fourth line; shorter output leaves the flag unchanged and is
        // only logged.
        if(lines.length > 3) {
          String statusLine = lines[3];
          String[] words = statusLine.split(" ");
          // The last space-separated word is the state, so a line "        STATE : 1  STOPPED"
          // gives STOPPED; split drops trailing empty strings, so trailing spaces still leave that
          // word last.
          String state = words[words.length - 1];
          log.info("Service [{}] is in [{}] state", serviceName, state);
          if (state.equals(STATE_STOPPED)) {
            shutdownSucceeded.set(true);
            log.info("Stopped [{}] successfully", serviceName);
          }
        }
        else {
          log.debug("Cannot find the state of the service as output is not in the expected format");
        }
      }
      catch (Exception e)
      {
        log.warn("Error occurred while checking the state of [" + serviceName + "]", e);
      }
    }
  }
}
