/*
 * Builds arguments through a subclass's internalCall. When a dry-run value was parsed, it appends
 * the short dry-run flag and that value after the existing items; otherwise it keeps the items
 * unchanged. Either way the items are wrapped in a new Arguments.
 */
package com.appdynamics.common.executor.command;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.command.shim.ShimParsedArguments;
import com.appdynamics.common.executor.command.shim.ShimToServiceRegistryCaller;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractShimToServiceRegistryCaller implements ShimToServiceRegistryCaller {

    @Override
    public final Arguments call(ShimParsedArguments parsedArguments) {
        Arguments arguments = internalCall(parsedArguments);

        String[] items = arguments.getItems();

        String[] newItems;
        if (!StringUtils.isEmpty(parsedArguments.getDryRun())) {
            // Example: items [cmd, -x, v] with dry-run value true become [cmd, -x, v, -dr, true].
            // The copy reads items[0], so it needs at least one item.
            newItems = new String[items.length + 2];
            newItems[0] = items[0];
            System.arraycopy(items, 1, newItems, 1, items.length - 1);
            newItems[items.length] = AppConstants.DRY_RUN_FLAG_SHORT;
            newItems[items.length + 1] = parsedArguments.getDryRun();
        } else {
            newItems = items;
        }

        return new Arguments(newItems);
    }

    protected abstract Arguments internalCall(ShimParsedArguments parsedArguments);
}
