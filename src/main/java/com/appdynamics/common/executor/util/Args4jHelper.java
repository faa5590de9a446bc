/*
 * Fills args4j-annotated objects from an Arguments holder and renders their usage text. transform
 * and transformAll differ only in the start index (1 or 0) they pass to transformAnnotatedObject.
 * That method copies the items past the index, parses them with a plain CmdLineParser, then runs
 * Reader.validate, rethrowing either failure unchecked. extractUsage instead prints through
 * CustomCmdLineParser at width 100, which overrides per-option output and breaks usage text at
 * spaces with its own wrap routine.
 */
package com.appdynamics.common.executor.util;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.util.configuration.ConfigurationException;
import com.appdynamics.common.util.configuration.Reader;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.io.Charsets;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionHandlerFilter;
import org.kohsuke.args4j.spi.OptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to populate args4j annotated objects from {@link Arguments} and to print their usage.
 */
public abstract class Args4jHelper
{
    private static final Logger log = LoggerFactory.getLogger(Args4jHelper.class);

    /**
     * String constants grouped for use as option metavariables and usage texts; the private
     * constructor prevents instantiation.
     */
    public abstract static class MetaVars
    {
        public static final String PATH = "TYPE_PATH";
        public static final String URL = "TYPE_URL";
        public static final String NUMBER = "TYPE_NUMBER";
        public static final String BOOLEAN = "TYPE_BOOLEAN";
        public static final String STRING = "TYPE_STRING";
        public static final String KEY_VALUE = "TYPE_KEY_VALUE";
        public static final String FILE_NAME = "TYPE_FILE_NAME";

        /**
         * The first piece ends with "would" and the next begins with "'ve", so the joined text
         * reads "would've".
         */
        public static final String DRY_RUN_USAGE = "Prints the command line arguments that would" +
                "'ve been used to start the program. A marker text should be provided that gets printed " +
                "just before the command line. This is useful if the command line has " +
                "to be extracted (using Grep/Awk) to perform other actions";
        public static final String MULTI_VALUE_USAGE = "Multiple values separated by space";

        private MetaVars()
        {
            // Constant
        }
    }

    private Args4jHelper()
    {
        // Helper
    }

    /**
     * Extracts the usage from given args4j annotation style object
     * @param args4jAnnotatedObj the args4j annotated object
     * @return the usage text
     */
    public static String extractUsage(Object args4jAnnotatedObj)
    {
        // Checked before the parser is built, so a null target fails here with this message.
        Preconditions.checkNotNull(args4jAnnotatedObj, "Destination object cannot be null");

        // Print the usage through the args4j parser
        final CmdLineParser parser = new CustomCmdLineParser(args4jAnnotatedObj, 100);
        // Only close() on the stream declares IOException, which is why the catch below exists.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
        {
            parser.printUsage(baos);
            // The collected bytes are decoded as UTF-8 to build the returned text.
            return new String(baos.toByteArray(), Charsets.UTF_8);
        }
        catch (IOException ex)
        {
            // Rethrows the checked exception wrapped in an unchecked one.
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Populates the args4j annotated object from the given arguments, skipping the first item,
     * and validates it.
     */
    public static void transform(final Arguments from, final Object args4jAnnotatedObj)
    {
        // Starting at 1 drops the first item, e.g. items {"cmd", "-x", "1"} parse as {"-x", "1"}.
        transformAnnotatedObject(from, args4jAnnotatedObj, 1);
    }

    /**
     * Populates the args4j annotated object from all of the given arguments and validates it.
     */
    public static void transformAll(final Arguments from, final Object args4jAnnotatedObj)
    {
        transformAnnotatedObject(from, args4jAnnotatedObj, 0);
    }

    private static void transformAnnotatedObject(final Arguments from, final Object args4jAnnotatedObj,
                                                 final int startIndex)
    {
        Preconditions.checkNotNull(from, "Arguments cannot be null");

        final String[] items = from.getItems();

        Preconditions.checkNotNull(items, "Arguments.items cannot be null");

        Preconditions.checkArgument(startIndex >= 0, "Start index should not be negative Found [%d]", startIndex);
        // At least one item is required even for transformAll; with startIndex 1 and a single
        // item, an empty array is parsed, so only required-option and validation checks can fail.
        Preconditions.checkArgument(items.length >= 1, "At least 1 or more Arguments.items were expected. Found [%s]",
                items.length);
        Preconditions.checkNotNull(args4jAnnotatedObj, "Destination object cannot be null");

        // No items past the start index leave nothing to parse
        final String[] argsToBeProcessed = items.length <= startIndex ? new String[0] :
                Arrays.copyOfRange(items, startIndex, items.length);

        // Pass the input arguments into args4j parsing scheme
        final CmdLineParser parser = new CmdLineParser(args4jAnnotatedObj);

        try
        {
            // Parsing must come first because validation inspects the fields that parsing just
            // filled.
            parser.parseArgument(argsToBeProcessed);

            // Validate
            Reader.validate(args4jAnnotatedObj);
        }
        catch (CmdLineException | ConfigurationException ex)
        {
            // Both parse errors and validation errors reach the caller as unchecked exceptions.
            throw Throwables.propagate(ex);
        }
    }

    public static class CustomCmdLineParser extends CmdLineParser
    {
        /**
         * Kept separately so wrap can use the same width that setUsageWidth gives the parser.
         */
        private final int wrapAtLength;

        public CustomCmdLineParser(Object bean, int wrapAtLength)
        {
            super(bean);
            setUsageWidth(wrapAtLength);
            this.wrapAtLength = wrapAtLength;
        }

        @Override
        protected void printOption(final PrintWriter out, final OptionHandler handler, final int len,
                                   final ResourceBundle rb, final OptionHandlerFilter filter)
        {
            // Options rejected by the filter print nothing at all, not even a blank line.
            if (!filter.select(handler)) return;

            out.println();
            out.print("\t");
            out.print(handler.getNameAndMeta(rb));
            out.println();
            if (handler.option.required())
            {
                out.print("\t(Required. ");
            }
            else
            {
                out.print("\t(Optional. ");
            }
            String usage = Strings.nullToEmpty(handler.option.usage());
            // With a bundle, the usage text is used as a lookup key and getString throws if that
            // key is absent.
            usage = rb == null ? usage : rb.getString(usage);
            int i = 0;
            // The first chunk follows the Required/Optional prefix on its line, and each later
            // chunk starts on a new tab-indented line. Empty usage gives an empty list and prints
            // "(Optional. )".
            for (String usageSubString : wrap(usage, wrapAtLength))
            {
                if (i > 0)
                {
                    out.print("\n\t");
                }
                out.print(usageSubString);
                i++;
            }
            out.println(")");
        }

        // Splits the text into lines of at most wrapAtLength characters, breaking at spaces where possible
        private static List<String> wrap(String givenString, int wrapAtLength)
        {
            final LinkedList<String> wrappedStrings = new LinkedList<String>();
            String workString = givenString;
            while (workString.length() > 0)
            {
                // Example at width 6 with "aaaa bbbb": the candidate "aaaa b" ends mid-word, so
                // the cut moves back to the space at index 4, giving "aaaa". The space is skipped
                // and "bbbb" fits whole, so the result is ["aaaa", "bbbb"].
                int lengthToCut = Math.min(workString.length(), wrapAtLength);
                String wrappedPartialString = workString.substring(0, lengthToCut);
                if ((wrappedPartialString.length() < workString.length())
                        && (workString.charAt(lengthToCut - 1) != ' '))
                {
                    int lastSpaceInPartialString = wrappedPartialString.lastIndexOf(' ');
                    // A chunk with no space is cut hard at the width, splitting the word.
                    if (lastSpaceInPartialString > -1)
                    {
                        // A space at index 0 yields an empty line, but that space is then dropped
                        // below, so the loop still advances.
                        lengthToCut = Math.min(lastSpaceInPartialString, wrappedPartialString.length());
                        wrappedPartialString = workString.substring(0, lengthToCut);
                    }
                }
                wrappedStrings.add(wrappedPartialString);
                if (workString.length() > lengthToCut)
                {
                    // Only the single space at the break is dropped so the next line does not
                    // start with it; any further spaces remain.
                    workString = (workString.charAt(lengthToCut) == ' ') ? workString.substring(lengthToCut + 1)
                            : workString.substring(lengthToCut);
                }
                else
                {
                    // The whole remaining text was emitted in this chunk, so nothing is left to
                    // wrap.
                    break;
                }
            }
            return wrappedStrings;
        }
    }
}
