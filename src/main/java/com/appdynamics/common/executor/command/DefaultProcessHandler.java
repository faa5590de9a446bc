/*
 * Logs a child process's standard output and standard error at info level, decoding each chunk as
 * UTF-8, and ignores its exit status.
 */
package com.appdynamics.common.executor.command;

import com.zaxxer.nuprocess.NuAbstractProcessHandler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultProcessHandler extends NuAbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(DefaultProcessHandler.class);

    @Override
    public void onStderr(ByteBuffer buffer, boolean closed) {
        // A callback with closed set is skipped, so nothing is logged once a stream has closed.
        if (buffer != null && !closed) {
            log.info(StandardCharsets.UTF_8.decode(buffer).toString());
        }
    }

    @Override
    public void onStdout(ByteBuffer buffer, boolean closed) {
        if (buffer != null && !closed) {
            log.info(StandardCharsets.UTF_8.decode(buffer).toString());
        }
    }

    @Override
    public void onExit(int exitStatus) {
    }

}
