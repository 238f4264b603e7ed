package tv.belsario.common;

import java.util.Calendar;

/**
 * This utility class keeps track of the elapsed duration of an event.
 */
public class ElapsedTimer {

    /**
     * Zero means not started; mark() sets the start only while it is zero.
     */
    private long startTime;
    private long lastTime;

    public void reset() {
        startTime = 0;
        lastTime = 0;
    }

    /**
     * The first mark after reset sets both start and last time; later marks move only the last
     * time.
     */
    public void mark() {
        lastTime = Calendar.getInstance().getTimeInMillis();
        if (0 == startTime) startTime = lastTime;
    }

    /**
     * Before any mark the start is 0, so this returns time since the epoch cast to int, which
     * overflows.
     */
    public int getElapsedMillis() {

        // Math.ceil has no effect on a long difference; the int cast caps the result range at
        // about 24.8 days of milliseconds.
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
        // Report zero if the clock is not ahead of the start time.
        if (currentTimeInMillis > startTime) return (int) Math.ceil(currentTimeInMillis - startTime);
        return 0;
    }

    public int getMillisSinceMark() {
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
        // Report zero if the clock is not ahead of the last mark.
        if (currentTimeInMillis > lastTime) return (int) Math.ceil(currentTimeInMillis - lastTime);
        return 0;
    }
}
