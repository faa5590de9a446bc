/*
 * Declares the "service-start" command. It matches argument lists that begin with that word and
 * parses the required service name flag into ParsedArguments through Args4jHelper.
 * AppStartServiceCommand holds one shared instance and uses it both for getOptions and for
 * parsing.
 */
package com.appdynamics.common.executor.command.windows;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.util.Args4jHelper;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.kohsuke.args4j.Option;

/**
 * Options for the windows service start command. Required fields include the name of the service.
 *
 */
public class AppStartServiceOptions implements Options
{
  public static final String OPTION_NAME = "service-start";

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
    // Only the first item is compared, exactly; a null or empty array gives false.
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
    /**
     * Marked required, with both -s and --service-name accepted as spellings.
     */
    @Option(required = true, name = AppServiceConstants.SERVICE_FLAG_SHORT, aliases = {AppServiceConstants.SERVICE_FLAG_LONG}, usage = "Service name", metaVar = Args4jHelper.MetaVars.STRING)
    @NotNull String serviceName;
  }
}
