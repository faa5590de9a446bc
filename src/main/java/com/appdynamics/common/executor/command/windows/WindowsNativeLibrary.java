/*
 * Links this class's native method to kernel32 once, through one shared instance, and lets callers
 * register Java handlers for console control events. Each handler is wrapped in a stdcall
 * callback, registered natively, then kept in a thread-safe list. The callback forwards each event
 * code to its handler and returns the handler's answer to Windows. If linking fails, construction
 * still succeeds and later native calls fail.
 */
package com.appdynamics.common.executor.command.windows;

import static com.google.common.base.Preconditions.checkNotNull;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary.StdCallCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

/**
 * Responsible for linking kernel32 functions and invoking native methods
 */
@Slf4j
final class WindowsNativeLibrary {

  static final WindowsNativeLibrary INSTANCE = new WindowsNativeLibrary();

  /**
   * Holds each successfully registered callback so it stays reachable and is not garbage collected
   * while native code can still invoke it.
   */
  private final List<ConsoleCtrlHandlerCallback> callbacks;

  private WindowsNativeLibrary() {
    try {
      // Binds the native methods declared in this class to the named library, which
      // SetConsoleCtrlHandler needs before it can be called.
      Native.register(AppServiceConstants.NATIVE_LIBRARY_NAME);
      log.debug("[kernel32] library loaded");
    } catch (final Throwable t) {
      log.error("Unable to link [kernel32] library. Native handlers will be disabled", t);
      // let the class initialize but future operations will fail
    }
    callbacks = new CopyOnWriteArrayList<>();
  }

  /**
   * Receives console control events such as Ctrl+C or console close.
   */
  interface ConsoleCtrlHandler {
    public static final long CTRL_C_EVENT = 0;
    public static final long CTRL_CLOSE_EVENT = 2;

    boolean handle(final long ctrlEventCode);
  }

  static final class ConsoleCtrlHandlerCallback implements StdCallCallback {

    private final ConsoleCtrlHandler handler;

    ConsoleCtrlHandlerCallback(final ConsoleCtrlHandler handler) {
      this.handler = handler;
    }

    public boolean callback(final long dwCtrlType) {
      log.debug("Console control handler received event [{}]", dwCtrlType);
      return handler.handle((int) dwCtrlType);
    }
  }

  void add(final ConsoleCtrlHandler handler) {
    checkNotNull(handler);
    final ConsoleCtrlHandlerCallback callback = new ConsoleCtrlHandlerCallback(handler);
    // The callback is stored only after native registration succeeds; a failed registration throws
    // and leaves the list unchanged.
    if (SetConsoleCtrlHandler(callback, true)) {
      callbacks.add(callback);
    } else {
      throw new RuntimeException(
          "Unable to register handler. Native console ctrl handler registration failed");
    }
  }

  /**
   * Native kernel32 function that registers or removes a console control handler.
   */
  native boolean SetConsoleCtrlHandler(final StdCallCallback handler, final boolean add);
}
