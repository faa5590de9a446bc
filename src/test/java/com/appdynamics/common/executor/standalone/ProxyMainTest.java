/*
 * Calls ProxyMain.main directly and checks what it logs: the help listing, the suggestion for a
 * misspelt command, and the handling of -PM properties. LogCapture collects the output of each
 * call.
 */
package com.appdynamics.common.executor.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appdynamics.common.LogCapture;

import org.junit.Test;

public class ProxyMainTest {

    @Test
    public void helpListsTheUsageOfEveryVisibleCommand() {
        try (LogCapture log = new LogCapture()) {
            ProxyMain.main(new String[]{"help"});

            String text = log.text();
            assertTrue(text, text.contains("You provided [help]"));
            // A usage entry prints the command name, a space and a newline, then tab-indented
            // options.
            assertTrue(text, text.contains("start \n\t-D (--system-property) TYPE_KEY_VALUE"));
            assertTrue(text, text.contains("(Required. Path to the properties file)"));
            assertTrue(text, text.contains("stop \n\tTYPE_FILE_NAMES"));
            assertTrue(text, text.contains("check-health \n\t-hp (--host-and-port)"));
            // Help leaves out commands whose names start with service- and the -dr option.
            assertFalse("hidden and Windows commands stay out", text.contains("service-") || text.contains("-dr"));
            assertFalse(text.contains("Did you mean"));
        }
    }

    @Test
    public void anUnknownCommandGetsTheListAndASuggestion() {
        try (LogCapture log = new LogCapture()) {
            // strat is one swap of two letters away from start, which is suggested after the
            // command list.
            ProxyMain.main(new String[]{"strat"});

            String text = log.text();
            assertTrue(text, text.contains("check-health \n"));
            assertTrue(text, text.endsWith("Did you mean [start]?"));
        }
    }

    @Test
    public void proxyMainPropertiesAreTakenOutOfTheArgumentsAndSet() {
        try (LogCapture log = new LogCapture()) {
            // Items with the -PM prefix become system properties and are removed, so help still
            // runs; log.level stays set for later tests.
            ProxyMain.main(new String[]{"-PMlog.level=DEBUG", "help"});

            assertEquals("DEBUG", System.getProperty("log.level"));
            assertTrue(log.text().contains("You provided [help]"));
        }
    }
}
