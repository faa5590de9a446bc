package com.appdynamics.common.executor.util;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.nullToEmpty;
import static java.lang.Math.min;
import static java.util.Arrays.copyOfRange;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.util.configuration.ConfigurationException;
import com.appdynamics.common.util.configuration.Reader;
import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.Charsets;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionHandlerFilter;
import org.kohsuke.args4j.spi.OptionHandler;

/**
 * Wrapper around {@link CmdLineParser}
 * 
 * @see Arguments
 */
@Slf4j
public abstract class Args4jHelper {

  private Args4jHelper() {
  }

  public static String extractUsage(final Object args4jAnnotatedObj) {
    checkNotNull(args4jAnnotatedObj, "Destination object cannot be null");

    // Usage text is wrapped at 100 characters.
    final CmdLineParser parser = new CustomCmdLineParser(args4jAnnotatedObj, 100);
    try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      parser.printUsage(baos);
      return new String(baos.toByteArray(), Charsets.UTF_8);
    } catch (final IOException ex) {
      // The only IOException source is the in-memory stream, so it is rethrown unchecked.
      throw Throwables.propagate(ex);
    }
  }

  public static void transform(final Arguments from, final Object args4jAnnotatedObj) {
    // Skips the first item, so parsing starts at index 1.
    transformAnnotatedObject(from, args4jAnnotatedObj, 1);
  }

  public static void transformAll(final Arguments from, final Object args4jAnnotatedObj) {
    // Parses every item, starting at index 0.
    transformAnnotatedObject(from, args4jAnnotatedObj, 0);
  }

  private static void transformAnnotatedObject(final Arguments from,
      final Object args4jAnnotatedObj, final int startIndex) {
    checkNotNull(from, "Arguments cannot be null");
    String[] items = from.getItems();
    checkNotNull(items, "Arguments.items cannot be null");
    checkArgument(startIndex >= 0, "Start index should not be negative Found [%d]", startIndex);
    checkArgument(items.length >= 1,
        "At least 1 or more Arguments.items were expected. Found [%s]", items.length);
    checkNotNull(args4jAnnotatedObj, "Destination object cannot be null");

    // A single item always gives an empty argument list, whatever the start index. An index past
    // the array length makes copyOfRange throw.
    items = items.length == 1 ? new String[0] : copyOfRange(items, startIndex, items.length);
    final CmdLineParser parser = new CmdLineParser(args4jAnnotatedObj);
    try {
      parser.parseArgument(items);
      // Runs after parsing, so validation sees the fields already filled from the command line.
      Reader.validate(args4jAnnotatedObj);
    } catch (final CmdLineException | ConfigurationException ex) {
      // Parse and validation failures reach callers as unchecked exceptions.
      throw Throwables.propagate(ex);
    }
  }

  public static abstract class MetaVars {
    private MetaVars() {
    }

    public static final String PATH = "TYPE_PATH";
    public static final String URL = "TYPE_URL";
    public static final String NUMBER = "TYPE_NUMBER";
    public static final String BOOLEAN = "TYPE_BOOLEAN";
    public static final String STRING = "TYPE_STRING";
    public static final String KEY_VALUE = "TYPE_KEY_VALUE";
    public static final String FILE_NAME = "TYPE_FILE_NAME";
    public static final String DRY_RUN_USAGE =
        "Prints the command line arguments that would've been used to start the program. A marker text"
            + " should be provided that gets printed just before the command line. This is useful if the command"
            + " line has to be extracted (using Grep/Awk) to perform other actions";
    public static final String MULTI_VALUE_USAGE = "Multiple values separated by space";
  }

  public static class CustomCmdLineParser extends CmdLineParser {

    private final int wrapAtLength;

    public CustomCmdLineParser(final Object args4jAnnotatedObj, final int wrapAtLength) {
      super(args4jAnnotatedObj);
      setUsageWidth(wrapAtLength);
      this.wrapAtLength = wrapAtLength;
    }

    /*
     * Customized "printOption" which prints each option as plain text, wrapping its usage text
     * at wrapAtLength characters.
     */
    @Override
    protected void printOption(final PrintWriter out, final OptionHandler handler, final int len,
        final ResourceBundle rb, final OptionHandlerFilter filter) {
      // Options rejected by the filter print nothing at all.
      if (!filter.select(handler)) {
        return;
      }

      out.println();
      out.print("\t");
      out.print(handler.getNameAndMeta(rb));
      out.println();
      if (handler.option.required()) {
        out.print("\t(Required. ");
      } else {
        out.print("\t(Optional. ");
      }
      String usage = nullToEmpty(handler.option.usage());
      // With a bundle, the usage text is a resource key, not literal text.
      usage = rb == null ? usage : rb.getString(usage);
      int i = 0;
      for (final String usageSubString : wrap(usage, wrapAtLength)) {
        if (i > 0) {
          // Continuation lines keep the tab indent of the option block.
          out.print("\n\t");
        }
        out.print(usageSubString);
        i++;
      }
      out.println(")");
    }

    /**
     * Splits at the last space within the width and drops that space. Example at width 8: "hello
     * world foo" becomes ["hello", "world", "foo"]. A word with no space inside the width is cut
     * hard. An empty string gives an empty list.
     */
    private static List<String> wrap(final String givenString, final int wrapAtLength) {
      final LinkedList<String> wrappedStrings = new LinkedList<>();
      String workString = givenString;
      while (workString.length() > 0) {
        int lengthToCut = min(workString.length(), wrapAtLength);
        String wrappedPartialString = workString.substring(0, lengthToCut);

        if (wrappedPartialString.length() < workString.length()
            && workString.charAt(lengthToCut - 1) != ' ') {
          final int lastSpaceInPartialString = wrappedPartialString.lastIndexOf(' ');
          if (lastSpaceInPartialString > -1) {
            lengthToCut = min(lastSpaceInPartialString, wrappedPartialString.length());
            wrappedPartialString = workString.substring(0, lengthToCut);
          }
        }
        wrappedStrings.add(wrappedPartialString);
        if (workString.length() <= lengthToCut) {
          break;
        }
        // continue after the cut, skipping the space at the break point
        workString =
            workString.charAt(lengthToCut) == ' ' ? workString.substring(lengthToCut + 1)
                : workString.substring(lengthToCut);
      }
      return wrappedStrings;
    }
  }
}
