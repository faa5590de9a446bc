/*
 * Checks that a caller's call appends the dry-run marker, as a -dr option, to the arguments its
 * internalCall builds, but only when the parsed arguments carry a marker, in both the separate and
 * the equals-joined form.
 */
package com.appdynamics.common.executor.command;

import static org.junit.Assert.assertArrayEquals;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.command.shim.ShimParsedArguments;
import com.appdynamics.common.executor.util.Args4jHelper;

import org.junit.Test;

public class AbstractShimToServiceRegistryCallerTest {

    @Test
    public void theDryRunMarkerIsAppendedOnlyWhenGiven() {
        AbstractShimToServiceRegistryCaller caller = new AbstractShimToServiceRegistryCaller() {
            @Override
            protected Arguments internalCall(ShimParsedArguments parsedArguments) {
                return new Arguments("start", "-p", "app.properties");
            }
        };
        ShimParsedArguments dryRun = new ShimParsedArguments();
        // Separate form: the marker XX follows --dry-run as its own item.
        Args4jHelper.transformAll(new Arguments("--dry-run", "XX"), dryRun);

        assertArrayEquals(new String[]{"start", "-p", "app.properties", "-dr", "XX"}, caller.call(dryRun).getItems());
        // Without --dry-run, the three built items come back unchanged.
        assertArrayEquals(new String[]{"start", "-p", "app.properties"}, caller.call(new ShimParsedArguments()).getItems());
        ShimParsedArguments oneItem = new ShimParsedArguments();
        // The joined form --dry-run=YY gives the same -dr suffix, here with YY.
        Args4jHelper.transformAll(new Arguments("--dry-run=YY"), oneItem);
        assertArrayEquals(new String[]{"start", "-p", "app.properties", "-dr", "YY"}, caller.call(oneItem).getItems());
    }
}
