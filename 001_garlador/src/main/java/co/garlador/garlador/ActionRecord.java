/*
 * Times one named action: construction stamps the start with System.nanoTime and captures the
 * calling thread's name, stop() turns the elapsed time into milliseconds, and toString renders
 * action, thread, time and every param as space-separated key=value pairs.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

class ActionRecord {
    public final String action;
    /**
     * Transient, so Java serialization and serializers that honour the modifier leave it out; only
     * the derived timeTakenMs is kept.
     */
    public final transient long startNanos = System.nanoTime();
    public final Map<String, Object> params = new HashMap<>();
    public double timeTakenMs;
    public final String thread;

    ActionRecord(String action) {
        this.action = action;
        thread = Thread.currentThread().getName();
    }

    void stop() {
        long timeTakenNs = System.nanoTime() - startNanos;
        // Float division keeps the fraction, e.g. 2,500,000 ns gives 2.5 ms; until stop runs the
        // value stays 0.0.
        timeTakenMs = timeTakenNs / 1_000_000f;
    }

    @Override public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("action=").append(action);
        result.append(" thread=");
        appendValue(result, thread);
        result.append(" timeTakenMs=").append(timeTakenMs);
        // Params come out in HashMap iteration order, not insertion order.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            result.append(" ").append(entry.getKey()).append("=");
            appendValue(result, entry.getValue());
        }
        return result.toString();
    }

    /**
     * Appends a param to the result. If the param is a String containing spaces,
     * it will be enclosed by quotes.
     */
    private void appendValue(@NonNull StringBuilder result, @Nullable Object value) {
        if (value instanceof String && ((String) value).contains(" ")) {
            result.append("\"");
            result.append(value);
            result.append("\"");
        } else {
            result.append(value);
        }
    }
}
