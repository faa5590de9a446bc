package com.appdynamics.common.executor.command;

import com.appdynamics.common.util.exception.Exceptions;
import com.zaxxer.nuprocess.NuAbstractProcessHandler;
import com.zaxxer.nuprocess.NuProcess;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubProcessManager {
    private static final Logger log = LoggerFactory.getLogger(SubProcessManager.class);

    /**
     * Launches a command with the default handler.
     *
     * @param arguments
     *            Arguments - first element as executable path
     */
    public static void execute(List<String> arguments) {
        execute(arguments, new DefaultProcessHandler());
    }

    /**
     * Launches the operation, passing STDERR and STDOUT to the given handler.
     *
     * @param arguments
     *            Arguments - first element as executable path
     * @param handler
     *            The handler receiving the process output
     */
    public static void execute(List<String> arguments, NuAbstractProcessHandler handler) {
        log.debug("About to launch command\n\n[{}]", arguments);

        // The child inherits this environment, with APPLICATION_HOME replaced so it sees the same
        // home directory as this process.
        Map<String, String> subProcessEnvironment = new TreeMap<>(System.getenv());
        subProcessEnvironment.put("APPLICATION_HOME", CommandHelper.getPathToHomeDir().toString());
        NuProcessBuilder pb = new NuProcessBuilder(arguments, subProcessEnvironment);

        pb.setProcessListener(handler);

        NuProcess process = pb.start();

        try {
            // In NuProcess a timeout of 0 waits without limit. The exit status is not checked
            // here.
            process.waitFor(0, TimeUnit.SECONDS);
        } catch (InterruptedException exp) {
            throw Exceptions.rethrowAsRuntimeException(exp);
        }

    }

}
