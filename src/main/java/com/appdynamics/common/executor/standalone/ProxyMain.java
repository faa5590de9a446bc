package com.appdynamics.common.executor.standalone;

import com.appdynamics.common.executor.Arguments;
import com.appdynamics.common.executor.Command;
import com.appdynamics.common.executor.CommandExecutor;
import com.appdynamics.common.executor.command.AppConstants;
import com.appdynamics.common.executor.command.AppHealthCheckCommand;
import com.appdynamics.common.executor.command.AppShutdownTaskCommand;
import com.appdynamics.common.executor.command.AppStartCommand;
import com.appdynamics.common.executor.command.AppStopCommand;
import com.appdynamics.common.executor.command.windows.AppInstallServiceCommand;
import com.appdynamics.common.executor.command.windows.AppRunServiceInternalCommand;
import com.appdynamics.common.executor.command.windows.AppStartServiceCommand;
import com.appdynamics.common.executor.command.windows.AppStopServiceCommand;
import com.appdynamics.common.executor.command.windows.AppUninstallServiceCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

/**
 * The start of tool-executor.jar, and the start and stop class of the Windows service.
 */
public class ProxyMain {

    /**
     * Items of the form -PMkey=value set system properties for this tool, e.g. -PMlog.level=DEBUG.
     */
    static final String PROXY_MAIN_PROPERTY_PREFIX = "-PM";

    /**
     * The main class of the application that the commands manage.
     */
    static final String MAIN_CLASS_PROPERTY = "ad.main.class";

    public static void main(String[] args) {
        // The properties are set before the first logger is created, so the logging configuration
        // sees them.
        List<String> items = new ArrayList<>(args.length);
        for (String arg : args) {
            if (arg.startsWith(PROXY_MAIN_PROPERTY_PREFIX)) {
                String[] keyAndValue = arg.substring(PROXY_MAIN_PROPERTY_PREFIX.length()).split("=", 2);
                System.setProperty(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
            } else {
                items.add(arg);
            }
        }

        new CommandExecutor(createCommands(System.getProperty(MAIN_CLASS_PROPERTY)))
            .execute(new Arguments(items.toArray(new String[0])));
    }

    /**
     * A modifiable list, as the executor puts the help command first.
     */
    static List<Command> createCommands(String mainClassName) {
        List<Command> commands = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            commands.add(new com.appdynamics.common.executor.command.windows.AppStartCommand(mainClassName));
            commands.add(new AppShutdownTaskCommand());
            commands.add(new AppHealthCheckCommand());
            commands.add(new AppInstallServiceCommand(AppConstants.PROXY_MAIN_JAR_FILE, mainClassName));
            commands.add(new AppUninstallServiceCommand());
            commands.add(new AppStartServiceCommand());
            commands.add(new AppStopServiceCommand());
            commands.add(new AppRunServiceInternalCommand());
        } else {
            commands.add(new AppStartCommand(mainClassName));
            commands.add(new AppStopCommand());
            commands.add(new AppHealthCheckCommand());
        }
        return commands;
    }
}
