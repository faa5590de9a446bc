package com.appdynamics.common.util.instrument.metrics;

import com.codahale.metrics.Clock;

import java.util.concurrent.TimeUnit;

/**
 * Allows Stop-Watch functionality of the <tt>Timer</tt>.
 */
public class TimerContext implements AutoCloseable {
    private final Timer timer;
    private final Clock clock;
    private final long startTime;

    /**
     * Creates a new {@link TimerContext} instance with specified timer and clock instances and starts measuring.
     */
    public TimerContext(Timer timer, Clock clock) {
        this.timer = timer;
        this.clock = clock;
        // The interval starts here, when time() creates the context.
        this.startTime = clock.getTick();
    }

    /**
     * Obtains duration of the time interval measured by the Stop-Watch and notifies attached timer instance.
     */
    public void stop() {
        // Clock ticks are nanoseconds. Every stop() measures from the same start, so stop()
        // followed by close() records twice, the second time with a longer duration.
        final long duration = clock.getTick() - startTime;
        timer.record(duration, TimeUnit.NANOSECONDS);
    }

    /**
     * Allows try-with-resources to record the timing on exit.
     */
    @Override
    public void close() {
        stop();
    }
}
