/*
 * Starts the application inside the service process. It reads the properties file named on the
 * command line and takes the process name from it. It then requires a YAML file of that name in
 * the conf directory and has CommandHelper build the argument list from both files. Finally it
 * loads the class given as the class name argument by reflection and calls its static main with
 * that list, in the same JVM.
 */
package com.appdynamics.common.executor.command.windows;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.command.AppCommand;
import com.appdynamics.common.executor.command.AppConstants;
import com.appdynamics.common.executor.command.AppPropertyKeys;
import com.appdynamics.common.executor.command.CommandHelper;
import com.google.common.base.Optional;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppRunServiceInternalCommand implements AppCommand {

  private final static Logger log = LoggerFactory.getLogger(AppRunServiceInternalCommand.class);

  private static final AppRunServiceInternalOptions RUN_SERVICE_OPTIONS = new AppRunServiceInternalOptions();

  private final List<String> commandLineArguments = new ArrayList<>();

  @Override
  public boolean addYmlToArguments() {
    // Always true, so execute always resolves the YAML file and checks that it exists.
    return true;
  }

  @Override
  public Options getOptions() {
    return RUN_SERVICE_OPTIONS;
  }

  @Override
  public void execute(Arguments arguments) {
    AppRunServiceInternalOptions.ParsedArguments parsedArguments = RUN_SERVICE_OPTIONS.parse(arguments);
    try {
      Path pathToProperties = Paths.get(parsedArguments.getPathToProperties());
      Path absolutePathToProperties = pathToProperties.toAbsolutePath();
      CommandHelper.checkFileExists(absolutePathToProperties);
      Properties appProperties = CommandHelper.readProperties(absolutePathToProperties);

      // Read process name from properties
      String processName = CommandHelper.readProperty(appProperties, AppPropertyKeys.PROCESS_NAME);

      Path pathToYml = null;
      if (addYmlToArguments()) {
        pathToYml = CommandHelper.getPathToConfDir().resolve(processName + AppConstants.YML_EXTENSION);
        CommandHelper.checkFileExists(pathToYml);
      }

      // The path is absent only when the YAML file is not requested, so CommandHelper can skip it.
      CommandHelper.addCommandLineArguments(absolutePathToProperties, Optional.fromNullable(pathToYml), commandLineArguments);

      String mainClassName = parsedArguments.getClassname();
      final Class<?> mainClass = Class.forName(mainClassName);
      final String[] commandLineArgs = new String[commandLineArguments.size()];
      final Method mainMethod = mainClass.getMethod("main", String[].class);
      // The cast to Object passes the array as main's single String[] parameter instead of
      // spreading it into reflective varargs. An exception thrown by main arrives wrapped in
      // InvocationTargetException.
      mainMethod.invoke(null/*Static*/, (Object) commandLineArguments.toArray(commandLineArgs));
    } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException | IOException ex) {
      throw new RuntimeException(ex);
    }
  }

}
