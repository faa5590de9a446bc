/*
 * Describes the service-install command to the executor: canExecute accepts arguments whose first
 * item is exactly "service-install", and parse fills a fresh ParsedArguments through args4j.
 * getUsage builds its help text from the same annotated fields, and isHidden is false, so the
 * command is listed. ParsedArguments carries the required properties path, two flags that default
 * to false, and a hidden dry-run marker, with accessors from Lombok's @Data.
 */
package com.appdynamics.common.executor.command.windows;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.command.AppConstants;
import com.appdynamics.common.executor.util.Args4jHelper;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.kohsuke.args4j.Option;

/**
 * Options for installing the application as a windows service.
 *
 */
public class AppInstallServiceOptions implements Options
{
  public static final String OPTION_NAME = "service-install";

  public String getName ()
  {
    return OPTION_NAME;
  }

  public String getUsage ()
  {
    return OPTION_NAME + ' ' + Args4jHelper.extractUsage(new ParsedArguments());
  }

  public boolean isHidden ()
  {
    return false;
  }

  public boolean canExecute (Arguments arguments)
  {
    String[] items = arguments.getItems();
    // Null or empty items, or a different first item such as "service-install2", give false; the
    // match is case-sensitive.
    return items != null && items.length > 0 && items[0].equals(OPTION_NAME);
  }

  public ParsedArguments parse (Arguments arguments)
  {
    ParsedArguments parsed = new ParsedArguments();
    Args4jHelper.transform(arguments, parsed);
    return parsed;
  }

  @Data
  public static class ParsedArguments
  {
    @Option(required = true, name = AppConstants.PROPERTIES_FLAG_SHORT, aliases = {AppConstants.PROPERTIES_FLAG_LONG},
        usage = "Path to the properties file", metaVar = Args4jHelper.MetaVars.PATH)
    @NotNull String pathToProperties;

    /**
     * A boolean option is a switch for args4j, so the flag's presence alone sets it to true.
     */
    @Option(required = false, name = AppServiceConstants.SERVICE_FLAG_AUTO_START,
        usage = "Start the service automatically when Windows starts", metaVar = Args4jHelper.MetaVars.BOOLEAN)
    boolean autoStart = false;

    @Option(required = false, name = AppServiceConstants.SERVICE_FLAG_VERBOSE_LOG,
        usage = "Log at DEBUG level instead of the level in the properties file", metaVar = Args4jHelper.MetaVars.BOOLEAN)
    boolean verboseLog = false;

    @Option(required = false, name = AppConstants.DRY_RUN_FLAG_SHORT, aliases = {AppConstants.DRY_RUN_FLAG_LONG}, hidden = true,
        usage = Args4jHelper.MetaVars.DRY_RUN_USAGE, metaVar = Args4jHelper.MetaVars.STRING)
    String dryRun;
  }
}
