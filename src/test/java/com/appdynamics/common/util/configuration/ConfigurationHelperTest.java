/*
 * Checks ConfigurationHelper's lookup of an application properties file named by the system
 * property PROP_APP_PROP_FILE_PATH. resolveProperty reads a key from that file, fills ${...}
 * placeholders from system properties and falls back to the given default. getProperties is empty
 * when no file is named and fails when the named file is absent. All inputs are JVM-wide system
 * properties, so the path property must be cleared after each test.
 */
package com.appdynamics.common.util.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationHelperTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        // Without this, a path set by one test would carry into the next and decide whether
        // getProperties finds a file there.
        System.clearProperty(ConfigurationHelper.PROP_APP_PROP_FILE_PATH);
    }

    @Test
    public void resolvePropertyReadsTheNamedFileAndResolvesVariables() throws Exception {
        File file = tmp.newFile("app.properties");
        Files.write(file.toPath(), Arrays.asList("db.url=jdbc://${test.db.host}:${test.db.port}/x", "plain=p"));
        System.setProperty(ConfigurationHelper.PROP_APP_PROP_FILE_PATH, file.getAbsolutePath());
        // The host value is itself a placeholder. "${test.db.host}" becomes "${test.db.name}",
        // which becomes "localhost", so substitution repeats on substituted text. test.db.port is
        // never set, so its placeholder stays literal.
        System.setProperty("test.db.host", "${test.db.name}");
        System.setProperty("test.db.name", "localhost");

        // nested variables resolve, unknown ones stay
        assertEquals("jdbc://localhost:${test.db.port}/x", ConfigurationHelper.resolveProperty("db.url", "d"));
        assertEquals("p", ConfigurationHelper.resolveProperty("plain", "d"));
        assertEquals("d", ConfigurationHelper.resolveProperty("absent", "d"));
    }

    @Test
    public void aNamedFileMustExistWhileNoneNamedGivesNoProperties() {
        // No path property is set at this point, so no file is read and the result is empty rather
        // than an error.
        assertTrue(ConfigurationHelper.getProperties().isEmpty());
        assertEquals("d", ConfigurationHelper.resolveProperty("absent", "d"));

        File missing = new File(tmp.getRoot(), "missing.properties");
        System.setProperty(ConfigurationHelper.PROP_APP_PROP_FILE_PATH, missing.getPath());
        try {
            ConfigurationHelper.getProperties();
            fail();
        } catch (IllegalArgumentException expected) {
            // The message is expected to name the file by its absolute path, followed by "] does
            // not exist".
            assertTrue(expected.getMessage(), expected.getMessage().contains(missing.getAbsolutePath() + "] does not exist"));
        }
    }
}
