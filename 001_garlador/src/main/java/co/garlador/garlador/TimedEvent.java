/*
 * Records one timed action. The constructor captures the start time and the creating thread's
 * name, finish() turns the elapsed time into milliseconds, and toString() renders the action,
 * thread, duration and each extra as space-separated key=value pairs. Until finish() is called,
 * timeTakenMs stays 0.0.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

class TimedEvent implements Serializable {

    /**
     * Transient, so a deserialized copy holds 0 here and only timeTakenMs carries the duration.
     */
    public final transient long startNanos;

    public final String action;

    public final Map<String, Object> extras;

    public double timeTakenMs;

    public final String threadName;

    TimedEvent(String action) {
        this.startNanos = System.nanoTime();
        this.extras = new HashMap<>();
        this.action = action;
        this.threadName = Thread.currentThread().getName();
    }

    void finish() {
        // The division runs in float and is then widened to double; 2,500,000 ns gives 2.5.
        timeTakenMs = (System.nanoTime() - startNanos) / 1E6f;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("action=").append(action)
                .append(" thread=");
        appendValue(builder, threadName);
        builder.append(" timeTakenMs=").append(timeTakenMs);
        for (String key : extras.keySet()) {
            builder.append(" ").append(key).append("=");
            appendValue(builder, extras.get(key));
        }
        return builder.toString();
    }

    // Appends value, quoting it if it contains space
    private void appendValue(@NonNull StringBuilder builder, @Nullable Object value) {
        // A value of "a b" is written as "a b" in quotes, and null is written as null.
        if (value instanceof String && ((String)value).contains(" ")) {
            builder.append("\"");
            builder.append(value);
            builder.append("\"");
        } else {
            builder.append(value);
        }
    }
}
