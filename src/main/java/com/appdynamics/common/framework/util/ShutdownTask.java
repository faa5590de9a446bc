package com.appdynamics.common.framework.util;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * The shutdown task of an application accepts a call only with the captcha of that
 * application's own process id.
 */
public abstract class ShutdownTask {

    private ShutdownTask() {
    }

    public static String makeCaptcha(long pid) {
        return Hashing.sha256().hashString(Long.toString(pid), StandardCharsets.UTF_8).toString();
    }
}
