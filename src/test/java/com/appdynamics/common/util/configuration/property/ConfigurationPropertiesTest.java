/*
 * Checks ConfigurationProperties as built from a chain of resolvers: a custom in-memory
 * configuration, system properties, a properties file, live system variables, a calendar source
 * and file includes. Every test reads the same props and CUSTOM, so values changed in one test
 * stay visible to the tests after it. Typed getters parse the resolved string and return the
 * default when the key is absent or the value does not parse. Dynamic getters return holders whose
 * value and callback follow later changes.
 */
package com.appdynamics.common.util.configuration.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.appdynamics.common.util.configuration.ConfigurationException;
import com.appdynamics.common.util.configuration.ConfigurationHelper;
import com.appdynamics.common.util.datetime.TimeUnitConfiguration;
import com.netflix.config.ConcurrentMapConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.time.Year;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Archaius can be installed once per JVM (surefire forks one per class): one build() for all tests.
 */
public class ConfigurationPropertiesTest {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * ROUND has a class body, so its runtime class is an anonymous subclass of Shape. Passing
     * ROUND as the default checks that getEnum still finds the Shape constants.
     */
    enum Shape { ROUND { }, SQUARE }

    /**
     * Kept as a field so tests can change values after build and watch dynamic properties follow.
     */
    private static final ConcurrentMapConfiguration CUSTOM = new ConcurrentMapConfiguration();
    private static ConfigurationProperties props;

    @BeforeClass
    public static void build() throws Exception {
        File file = TMP.newFile("app.properties");
        // Values come in varied forms: lowercase enum names, a "30 seconds" duration, lists with
        // different delimiters and spaces, and values that don't parse ("fortnights", "soon").
        Files.write(file.toPath(), Arrays.asList("p.string=fromFile", "p.int=42", "p.long=9000000000",
                "p.float=1.5", "p.double=2.25", "p.time=30 seconds", "p.enum=minutes", "p.shape=square", "p.badEnum=fortnights",
                "p.badTime=soon", "p.strings=a|b|c", "p.ints=1; 2;3", "p.longs=7,8",
                "first.a=fromFile", "first.b=fromFile"));
        File include = TMP.newFile("include.properties");
        Files.write(include.toPath(), Collections.singletonList("inc.url=http://${inc.host}/x"));
        // addFileIncludeResolver below gets no path. The test expects inc.url from
        // include.properties, so that file is found through this property, and ${inc.host} is
        // filled from the system property set next.
        System.setProperty(ConfigurationHelper.PROP_APP_PROP_FILE_PATH, include.getAbsolutePath());
        System.setProperty("inc.host", "localhost");
        System.setProperty("p.bool", "true");
        // first.a is defined in the file, the system properties and CUSTOM, while first.b is
        // defined only in the file and the system properties. Together they show which source
        // wins.
        System.setProperty("first.a", "fromSystem");
        System.setProperty("first.b", "fromSystem");
        CUSTOM.setProperty("first.a", "fromCustom");

        // Resolvers are consulted in the order added, so CUSTOM shadows system properties, which
        // shadow the file.
        props = new ConfigurationPropertiesBuilder()
                .addConfigurationResolver(new ConfigurationResolver() {
                    @Override
                    public String getName() {
                        return "custom";
                    }

                    @Override
                    public AbstractConfiguration getConfiguration() {
                        return CUSTOM;
                    }
                })
                .addSystemPropertiesResolver()
                .addPropertiesFileResolver(file.getAbsolutePath())
                .addSystemVariableResolver()
                .addCalendarResolver()
                .addFileIncludeResolver()
                .build();
    }

    @Test
    public void typedGettersReadTheResolversAndFallBackToDefaults() {
        assertEquals("fromFile", props.getString("p.string", "d"));
        assertTrue(props.getBoolean("p.bool", false));
        assertEquals(42, props.getInt("p.int", 0));
        assertEquals(9000000000L, props.getLong("p.long", 0));
        assertEquals(1.5f, props.getFloat("p.float", 0), 0);
        assertEquals(2.25, props.getDouble("p.double", 0), 0);
        TimeUnitConfiguration oneMinute = new TimeUnitConfiguration(1, TimeUnit.MINUTES);
        // "30 seconds" is parsed into a count and a unit. A TimeUnitConfiguration compares equal
        // when both parts match.
        assertEquals(new TimeUnitConfiguration(30, TimeUnit.SECONDS), props.getTimeUnitConfiguration("p.time", oneMinute));
        // "minutes" matches TimeUnit.MINUTES despite the case difference.
        assertEquals(TimeUnit.MINUTES, props.getEnum("p.enum", TimeUnit.DAYS));
        assertEquals("a default with its own body", Shape.SQUARE, props.getEnum("p.shape", Shape.ROUND));
        // The delimiter is treated as a regular expression, hence the escaped pipe.
        assertEquals(Arrays.asList("a", "b", "c"), props.getStringList("p.strings", null, "\\|"));
        // Spaces around ";" are trimmed, so "1; 2;3" gives 1, 2, 3. The null last argument means
        // no change callback.
        assertEquals(Arrays.asList(1, 2, 3), props.getDynamicIntegerList("p.ints", null, ";", null).get());
        assertEquals(Arrays.asList(7L, 8L), props.getDynamicLongList("p.longs", null, ",", null).get());

        // absent keys and unparseable values give the defaults
        assertEquals("d", props.getString("absent", "d"));
        assertEquals(5, props.getInt("absent", 5));
        assertEquals(Arrays.asList("x"), props.getStringList("absent", Arrays.asList("x")));
        assertEquals(Arrays.asList(4L), props.getDynamicLongList("absent", Arrays.asList(4L), ",", null).get());
        // An unparseable enum or duration falls back to the default instead of throwing.
        assertEquals(TimeUnit.DAYS, props.getEnum("p.badEnum", TimeUnit.DAYS));
        assertEquals(oneMinute, props.getTimeUnitConfiguration("p.badTime", oneMinute));
    }

    @Test
    public void theFirstAddedResolverWins() {
        assertEquals("fromCustom", props.getString("first.a", null));
        assertEquals("fromSystem", props.getString("first.b", null));
    }

    @Test
    public void systemVariableCalendarAndFileIncludeResolversAnswer() {
        // set after build: the system properties resolver holds a copy, the system variable one reads live
        System.setProperty("late.prop", "late");
        assertEquals("late", props.getString("late.prop", null));
        // The calendar resolver answers "calendar.yyyy" with the current four-digit year.
        assertEquals(String.valueOf(Year.now().getValue()), props.getString("calendar.yyyy", null));
        assertEquals("http://localhost/x", props.getString("inc.url", null));
    }

    @Test
    public void aCallbackFiresWhenTheValueChanges() {
        AtomicInteger calls = new AtomicInteger();
        // Both holders share one counter, and each change of either property adds one call.
        DynamicInt value = props.getDynamicInt("cb.int", 1, calls::incrementAndGet);
        DynamicEnum<TimeUnit> unit = props.getDynamicEnum("cb.enum", TimeUnit.DAYS, calls::incrementAndGet);
        assertEquals(Integer.valueOf(1), value.get());

        // The count is read right after these two writes with no wait, so callbacks are expected
        // to fire synchronously, giving 2 in total.
        CUSTOM.setProperty("cb.int", "7");
        CUSTOM.setProperty("cb.enum", "hours");

        assertEquals(2, calls.get());
        assertEquals(Integer.valueOf(7), value.get());
        assertEquals(TimeUnit.HOURS, unit.get());
    }

    @Test
    public void blankNamesDelimitersAndMissingFilesAreRejected() {
        // Whitespace-only names count as blank, as do a one-space delimiter and an empty one. Each
        // is rejected with a message ending "can't be blank".
        for (Runnable call : Arrays.<Runnable>asList(
                () -> props.getString(" ", "d"),
                () -> props.getEnum("", TimeUnit.DAYS),
                () -> props.getStringList("p.strings", null, " "),
                () -> props.getDynamicIntegerList("p.ints", null, "", null))) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().endsWith("can't be blank"));
            }
        }
        try {
            // A missing properties file is rejected when the resolver is added, before build. The
            // failure wraps the Commons Configuration exception.
            new ConfigurationPropertiesBuilder().addPropertiesFileResolver(new File(TMP.getRoot(), "none").getPath());
            fail();
        } catch (ConfigurationException expected) {
            assertTrue(expected.getCause() instanceof org.apache.commons.configuration.ConfigurationException);
        }
    }
}
