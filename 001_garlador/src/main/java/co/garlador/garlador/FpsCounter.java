package co.garlador.garlador;

import android.os.SystemClock;

/**
 * Calculates the frames per second ( FPS ) rate as a moving average.
 */
class FpsCounter {
    private final int movingAverageNumerator;
    int movingAverageDenominator;
    private long timeStamp;
    float fps;

    /**
     * Constructs a new counter.
     *
     * |movingAverageNumerator| determines how many of the previous
     * frames are considered when calculating the framerate.
     */
    FpsCounter(int movingAverageNumerator) {
        // Stored minus one: with 10, up to 9 earlier intervals weigh in besides the new one.
        this.movingAverageNumerator = movingAverageNumerator - 1;
    }

    /**
     * Uses the phone's system clock
     * to calculate the time delta between render cycles
     * and returns that in frames per second(fps).
     * Counts a moving average.
     */
    int measureFps() {
        return measureFps(SystemClock.elapsedRealtime());
    }

    /**
     * Uses the currentTimeStampMillis to calculate the time delta
     * between render cycles and returns that in frames per second(fps)
     * Counts a moving average.
     */
    int measureFps(long currentTimeStampMillis) {
        // The first call only records the time and returns the previous fps, initially 0.
        if (timeStamp <= 0) {
            timeStamp = currentTimeStampMillis;
            return Math.round(fps);
        } else {
            float deltaMillis = currentTimeStampMillis - timeStamp;
            // Gaps over 999 ms restart timing without changing fps.
            if(deltaMillis > 999) {
                timeStamp = currentTimeStampMillis;
                return Math.round(fps);
            } else {
                // Seeds fps from the first interval so the average below has a previous interval
                // to weigh.
                if(fps == 0) {
                    fps = 1000 / deltaMillis;
                }
                if (movingAverageDenominator < movingAverageNumerator) {
                    movingAverageDenominator++;
                }

                // Example: denominator 2, fps 50 (20 ms) and delta 40 ms give 1000 / ((40 + 40) /
                // 3) = 37.5.
                fps = 1000 / ((deltaMillis + 1000 / fps * movingAverageDenominator) / (movingAverageDenominator + 1));

                timeStamp = currentTimeStampMillis;
                return Math.round(fps);
            }
        }
    }
}
