/*
 * Checks how bean-validation failures are reported, once as a ConfigurationException from parsing
 * command arguments and once as JSON from JsonErrorMessageBuilder. Each text line has the form
 * "<constraint message>. Property [<name>]. Found invalid value [<value>]" and ends in a newline.
 */
package com.appdynamics.common.util.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.command.AppStopOptions;
import com.appdynamics.common.executor.command.windows.AppRunServiceInternalOptions;

import java.util.Collections;

import javax.validation.Validation;

import org.junit.Test;

public class ValidationMessagesTest {

    @Test
    public void violationsOfParsedCommandArgumentsBecomeAConfigurationException() {
        try {
            // "-w -1" puts gracefulStopWaitSecs below its minimum of 0, so parse throws instead of
            // returning.
            new AppStopOptions().parse(new Arguments("stop", "-w", "-1"));
            fail();
        } catch (ConfigurationException e) {
            assertEquals("must be greater than or equal to 0. Property [gracefulStopWaitSecs]. Found invalid value [-1]\n",
                    e.getMessage());
        }
        try {
            // No class name option is given, so classname stays null and fails its not-null
            // constraint.
            new AppRunServiceInternalOptions().parse(new Arguments("service-run-internal", "-p", "app.properties"));
            fail();
        } catch (ConfigurationException e) {
            assertEquals("may not be null. Property [classname]. Found invalid value [null]\n", e.getMessage());
        }
        // 0 is the lower bound itself and passes.
        assertEquals(0, new AppStopOptions().parse(new Arguments("stop", "-w", "0")).getGracefulStopWaitSecs());
    }

    @Test
    public void jsonErrorMessages() {
        AppStopOptions.ParsedArguments args = new AppStopOptions.ParsedArguments();
        args.setGracefulStopWaitSecs(-1);
        JsonErrorMessageBuilder<AppStopOptions.ParsedArguments> builder = new JsonErrorMessageBuilder<>();

        // Each JSON entry pairs the property path, as "location", with the constraint message.
        assertEquals("[{\"location\":\"gracefulStopWaitSecs\",\"errorMessage\":\"must be greater than or equal to 0\"}]",
                builder.buildErrorMessage(args, Validation.buildDefaultValidatorFactory().getValidator().validate(args)));
        // An empty violation set gives an empty string, not "[]".
        assertEquals("", builder.buildErrorMessage(args, Collections.emptySet()));
        // The expected text shows that each quote in the message comes out as three backslashes
        // and a quote. The quote is escaped once before JSON encoding, and JSON encoding then
        // escapes both the added backslash and the quote.
        assertEquals("[{\"location\":\"-p\",\"errorMessage\":\"bad \\\\\\\"x\\\\\\\"\"}]",
                JsonErrorMessageBuilder.serializeErrorToJson("-p", "bad \"x\""));
    }
}
