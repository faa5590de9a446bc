/*
 * Describes the hidden "service-run-internal" command. It recognises argument lists whose first
 * item is that word and parses the rest into a properties path and a class name. Parsing builds a
 * fresh ParsedArguments and lets Args4jHelper.transform fill it from the annotations on its
 * fields.
 */
package com.appdynamics.common.executor.command.windows;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Options;
import com.appdynamics.common.executor.command.AppConstants;
import com.appdynamics.common.executor.util.Args4jHelper;

import javax.validation.constraints.NotNull;

import lombok.Data;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.Option;

/**
 * A hidden command line option used internally to run a class as a windows service.
 *
 */
public class AppRunServiceInternalOptions implements Options
{

  public AppRunServiceInternalOptions ()
  {
  }

  static final String OPTION_NAME = "service-run-internal";

  public String getName ()
  {
    return OPTION_NAME;
  }

  public String getUsage ()
  {
    return OPTION_NAME + ' ' + Args4jHelper.extractUsage(new ParsedArguments());
  }

  /**
   * Hidden, unlike the start, stop and uninstall service options, which return false.
   */
  public boolean isHidden ()
  {
    return true;
  }

  public boolean canExecute (Arguments arguments)
  {
    String[] items = arguments.getItems();
    // Matching is exact and case-sensitive on the first item only; a null or empty item array
    // gives false.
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
    @Option(required = true, name = AppConstants.PROPERTIES_FLAG_SHORT, aliases = {AppConstants.PROPERTIES_FLAG_LONG},usage = "Path to properties", metaVar = Args4jHelper.MetaVars.PATH)
    @NotNull String pathToProperties;

    @Argument @NotNull String classname;
            //THE NAME OF THE CLASS THAT IS TO BE EXECUTED
  }
}
