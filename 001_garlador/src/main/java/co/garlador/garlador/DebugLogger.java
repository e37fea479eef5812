/*
 * Collects diagnostics for the SDK through one shared instance, and the static methods forward to
 * it. Warnings and debug lines are timestamped into logBuffer and timings into callBuffer. Sampled
 * actions are kept as ActionRecords on a per-thread stack, moved to actionBuffer when ended, and
 * handed out by getDebugReport. A caught throwable becomes a debug-data map, which is sent to the
 * DataSink; before a sink is attached, it is held as a single pending map that attachDataSink
 * submits later. Debug lines and timings are produced only while the static enabled flag is set.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ThreadLocalRandom;

class DebugLogger {
    private volatile DataSink dataSink;
    /**
     * Read by logDebug, logVerbose, recordTiming and popAction; volatile so that a change made
     * through setEnabled is visible to other threads.
     */
    private static volatile boolean enabled = false;

    private static String packageName;

    private final Object lock = new Object();
    /**
     * Holds only the latest undelivered exception report; guarded by lock.
     */
    private Map<String, Object> pendingDebugData;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        DebugLogger.enabled = enabled;
        // The flag is also forwarded to the native layer.
        JNI.setDebug(enabled);
    }

    public static void logWarning(String text, Object... args) {
        instance.logWarningAndRecord(text, args);
    }

    void logWarningAndRecord(String text, Object... args) {
        text = formatMessage(text, args);
        try {
            Log.w("Garlador", text);
        } catch (RuntimeException e) {
            // Fall back to stdout where Log is unavailable
            System.out.println(text);
        }
        // Unlike logWarningOnly, this also keeps the warning in logBuffer, which is sent with
        // exception and debug reports.
        synchronized (logBuffer) {
            logBuffer.add(prefixTimestamp(text));
        }
    }

    public static void logWarningOnly(@NonNull String text, Object... args) {
        instance.logWarningLine(text, args);
    }

    @SuppressWarnings("WeakerAccess")
    void logWarningLine(@NonNull String text, Object... args) {
        // Goes to Logcat only: there is no stdout fallback and no buffer entry.
        Log.w("Garlador", formatMessage(text, args));
    }

    static void setDataSink(DataSink dataSink) {
        instance.attachDataSink(dataSink);
    }

    void attachDataSink(DataSink dataSink) {
        // The sink is set before the pending check. A report that arrives meanwhile either sees
        // the sink or is stored under lock and then flushed here.
        this.dataSink = dataSink;

        synchronized (lock) {
            if (pendingDebugData != null) {
                dataSink.submitDebugData(pendingDebugData);
                // Cleared so that the pending report is submitted only once.
                pendingDebugData = null;
            }
        }
    }

    static void setDebugLevel(int level) {
        instance.applyDebugLevel(level);
    }

    void applyDebugLevel(int level) {
        // Becomes the sampling rate that startAction uses; 0 turns those actions off.
        debugLevel = level;
    }

    /** Store the package name of the app, included in debug data. */
    static void setPackageName(String packageName) {
        DebugLogger.packageName = packageName;
    }

    /** Asks the native layer to flush its logs. */
    static void flushNativeBuffers() {
        JNI.setDebugLogger();
    }

    /**
     * Logs the text only if debug mode is enabled, and adds it to the log ring buffer.
     */
    public static void logDebug(String text) {
        instance.logDebugRecorded(text);
    }

    void logDebugRecorded(String text) {
        if (!enabled) return;
        // %.4096s keeps at most the first 4096 characters. For example, a 5000-character message
        // is cut to 4096, with the thread name in front.
        text = String.format("Thread %s: %.4096s", currentThreadName(), text);
        logDebugTagged("Garlador", text);
        synchronized (logBuffer) {
            logBuffer.add(prefixTimestamp(text));
        }
    }

    /**
     * Like logDebug, but formats the text with the arguments first, only if debug mode is enabled.
     */
    public static void logVerbose(String text, Object... args) {
        instance.logVerboseRecorded(text, args);
    }

    void logVerboseRecorded(String text, Object... args) {
        if (!enabled) return;
        // Checks enabled before formatting, so no String.format work is done while disabled.
        logDebugRecorded(formatMessage(text, args));
    }

    private static String formatMessage(String text, Object... args) {
        // Without arguments the text is returned as is, so a literal % in it is never parsed.
        if (args == null || args.length <= 0) return text;
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            // A bad pattern is reported through logThrowable, and the raw pattern is returned
            // unformatted.
            logThrowable(e);
            return text;
        }
    }

    public static void recordTiming(String name, long start) {
        instance.recordTimingDetails(name, start, null);
    }

    @SuppressWarnings("SameParameterValue")
    void recordTimingDetails(String name, long start, @Nullable String perfData) {
        if (!enabled) return;
        // start must be a System.nanoTime() value. For example, 2,500,000 ns elapsed prints as
        // 2.50ms.
        double time = (System.nanoTime() - start) / (1000.0 * 1000.0);
        String text = String.format(Locale.ENGLISH, "Thread %s: %s total_time=%.2fms", currentThreadName(), name, time);
        if (perfData != null) text += (" " + perfData);
        logDebugTagged("GarladorCanonical", text);
        synchronized (callBuffer) {
            // Timings go to callBuffer, which is reported as callTrace; log lines go to logBuffer,
            // reported as logTrace.
            callBuffer.add(prefixTimestamp(text));
        }
    }

    private static void logDebugTagged(String tag, String text) {
        try {
            Log.d(tag, text);
        } catch (RuntimeException e) {
            // Fall back to stdout where Log is unavailable
            System.out.println(text);
        }
    }

    static String stackTraceToString(Throwable err) {
        // Lists the throwable's own frames first, then each cause in turn under a "Caused by:"
        // line, each with all of its frames.
        StringBuilder builder = new StringBuilder(err.toString() + "\n");

        for (StackTraceElement element : err.getStackTrace()) {
            builder.append("\t at ").append(element.toString()).append("\n");
        }
        Throwable curr = err;
        while (curr.getCause() != null) {
            Throwable cause = curr.getCause();
            builder.append("Caused by: ").append(cause.toString()).append("\n");
            for (StackTraceElement element : cause.getStackTrace()) {
                builder.append("\t at ").append(element.toString()).append("\n");
            }

            curr = cause;
        }

        return builder.toString();
    }

    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    // Reports the exception with the context, class name and message in a new message
    static void logExceptionWithContext(@NonNull String context, @NonNull Exception exception) {
        // For example, context "upload" with an IOException whose message is "timeout" gives
        // "upload: java.io.IOException: timeout". The cause and stack trace are carried over, so
        // only the message changes.
        Exception cloned = new Exception(formatMessage("%s: %s: %s", context, exception.getClass().getName(), exception.getMessage()), exception.getCause());
        cloned.setStackTrace(exception.getStackTrace());
        logThrowable(cloned);
    }

    /** Handler for runtime exceptions or uncaught handler. */
    static void logThrowable(Throwable t) {
        instance.reportUncaughtException(t, Thread.currentThread());
    }

    /** Reports a throwable caught on the given thread. */
    static void logThrowableOnThread(Throwable t, Thread thread) {
        instance.reportUncaughtException(t, thread);
    }

    void reportUncaughtException(Throwable t, Thread thread) {
        // The warning is buffered before buildDebugData runs, so the report's logTrace ends with
        // this stack trace.
        logWarning("Caught RuntimeException in thread %s: %s", thread.getName(), stackTraceToString(t));

        // Tags the innermost open action on this thread, if there is one, with the error class and
        // message.
        addErrorDetails(t);

        Map<String, Object> debugData = new HashMap<>();
        debugData.put("text", "Uncaught RuntimeException");

        Map<String, Object> data = buildDebugData();
        data.put("stacktrace", stackTraceToString(t));
        data.put("thread", thread.getName());

        debugData.put("data", data);

        // Held under lock, so attachDataSink cannot miss a report stored here. A second report
        // arriving before a sink exists replaces the first one.
        synchronized (lock) {
            if (dataSink == null) {
                logDebug("Not configured for connectivity yet, storing debug data for later");

                this.pendingDebugData = debugData;
            } else {
                dataSink.submitDebugData(debugData);
            }
        }

        // After reporting, a WrappedException is rethrown, so logThrowable lets it propagate to
        // the caller.
        if (t instanceof WrappedException) {
            throw (WrappedException) t;
        }
    }

    static void reportError(Throwable t) {
        instance.addErrorDetails(t);
    }

    @SuppressWarnings("WeakerAccess")
    void addErrorDetails(Throwable t) {
        setActionAttributeInternal("error", t.getClass().getName());
        setActionAttributeInternal("error-message", t.getMessage());
    }

    static void submitDebugData(String text) {
        instance.sendDebugData(text);
    }

    void sendDebugData(String text) {
        // Unlike exception reports, text sent before a sink exists is dropped, not stored.
        if (dataSink == null) {
            logWarning("Not submitting debug data since the SDK hasn't been configured yet, make sure you call Garlador.start() before calling submitDebugData");
            return; // Not possible to send debug data yet
        }

        Map<String, Object> debugData = new HashMap<>();
        debugData.put("text", text);
        debugData.put("data", buildDebugData());

        dataSink.submitDebugData(debugData);
    }

    static @NonNull List<ActionRecord> drainActions() {
        return instance.takeActions();
    }

    /**
     * Synchronized on this, the same monitor popAction holds while adding, so no record is added
     * during the drain.
     */
    synchronized @NonNull List<ActionRecord> takeActions() {
        List<ActionRecord> records = new ArrayList<>(actionBuffer.size());
        while (!actionBuffer.isEmpty()) {
            records.add(actionBuffer.remove());
        }
        return records;
    }

    static @Nullable Map<String, Object> getDebugReport() {
        return instance.buildDebugReport();
    }

    @Nullable Map<String, Object> buildDebugReport() {
        List<ActionRecord> actions = drainActions();
        // Draining empties actionBuffer, so each record appears in at most one report. null means
        // no action has ended since the last call.
        if (actions.isEmpty()) {
            return null;
        } else {
            Map<String, Object> ret = new HashMap<>();
            ret.put("context", getDebugContext());
            ret.put("data", actions);
            return ret;
        }
    }

    private static Map<String, Object> getDebugContext() {
        return instance.deviceInfo();
    }

    private Map<String, Object> deviceInfo() {
        Map<String, Object> ret = new HashMap<>();
        ret.put("hardware", Build.MODEL);
        ret.put("os", Build.VERSION.RELEASE);
        ret.put("platform", "Android");
        // The same SDK version string that SessionInfo uses.
        ret.put("sdkVersion", "4.3.0");
        return ret;
    }

    private Map<String, Object> buildDebugData() {
        Map<String, Object> ret = deviceInfo();

        synchronized (callBuffer) {
            // Each buffer is copied to an array while holding its own lock, so concurrent adds do
            // not alter the snapshot.
            ret.put("callTrace", callBuffer.toArray());
        }

        synchronized (logBuffer) {
            ret.put("logTrace", logBuffer.toArray());
        }

        if (packageName != null) {
            ret.put("package", packageName);
        }

        // StatFs byte getters need API 18, so older devices omit diskProperties.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ret.put("diskProperties", getDiskProperties());
        }

        ret.put("availableHeapSpace", getAvailableHeapSpace());

        return ret;
    }


    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static Map<String, Long> getDiskProperties() {
        StatFs stats = new StatFs(Environment.getDataDirectory().getPath());

        Map<String, Long> diskProperties = new HashMap<>();
        diskProperties.put("free", stats.getAvailableBytes());
        diskProperties.put("capacity", stats.getTotalBytes());

        Garlador garlador = Garlador.getInstance();
        Context context = garlador != null ? garlador.getContext() : null;
        // Without a Garlador instance or context, only free and capacity are reported.
        if (context == null) return diskProperties;

        File garladorDataDir = context.getFilesDir();
        // Adds up the SDK's three directories under the app's files dir.
        long garladorBytes = CoreUtils.getDirectorySize(new File(garladorDataDir, "Garlador"))
                + CoreUtils.getDirectorySize(new File(garladorDataDir, "Garlador-Retry"))
                + CoreUtils.getDirectorySize(new File(garladorDataDir, "Garlador-Upload"));

        // shared_prefs sits next to the files dir. listFiles returns null when that directory is
        // missing, and the loop is then skipped.
        File[] preferences = new File(garladorDataDir.getParentFile(), "shared_prefs").listFiles();
        if (preferences != null) {
            for (File preference : preferences) {
                // Matches any preference file whose name contains lowercase "garlador".
                if (preference.getName().contains("garlador")) {
                    garladorBytes += preference.length();
                }
            }
        }

        diskProperties.put("garlador", garladorBytes);
        return diskProperties;
    }

    private static long getAvailableHeapSpace() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Heap still obtainable = max - (total - free). For example, max 256 MB, total 64 MB and
        // free 16 MB give 256 - 48 = 208 MB.
        return runtime.maxMemory() - used;
    }

    private static final Random random = new Random();

    /**
     * Default sampling rate for startAction; set through setDebugLevel.
     */
    private volatile int debugLevel = 0;

    private static String prefixTimestamp(String text) {
        // Seconds with a millisecond fraction; for example, 12345678 ms prints as "12345.678
        // text".
        double timestamp = (double) System.currentTimeMillis() / 1000f;
        return String.format(Locale.ENGLISH, "%.3f %s", timestamp, text);
    }

    /**
     * All static entry points forward to this instance.
     */
    static final DebugLogger instance = new DebugLogger();

    private final RingBuffer<String> logBuffer = new RingBuffer<>(50);
    private final RingBuffer<String> callBuffer = new RingBuffer<>(50);
    private final RingBuffer<ActionRecord> actionBuffer = new RingBuffer<>(50);

    /**
     * One stack per thread, so nested actions and attribute writes on one thread never touch
     * another thread's records.
     */
    private final ThreadLocal<Stack<ActionRecord>> actionStack = new ActionStackHolder(this);

    @AnyThread
    @SuppressWarnings("WeakerAccess")
    static void startAction(@NonNull String tag) {
        // Uses the current debugLevel as the rate, so 0 disables the action and 1 records every
        // call.
        instance.startSampledActionInternal(tag, instance.debugLevel);
    }

    @AnyThread
    @SuppressWarnings("WeakerAccess")
    static void startSampledAction(@NonNull String tag, int rate) {
        instance.startSampledActionInternal(tag, rate);
    }

    @AnyThread
    void startSampledActionInternal(@NonNull String tag, int rate) {
        // A negative rate is not filtered here, and nextInt would then throw
        // IllegalArgumentException.
        if (rate == 0) return; // Not active

        // Sample one in every rate actions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // nextInt(rate) is 0 with probability 1/rate; for example, rate 4 keeps about one call
            // in four. Android N and above use ThreadLocalRandom; older devices use the shared
            // Random.
            if (ThreadLocalRandom.current().nextInt(rate) != 0) return; // Not active
        } else {
            if (random.nextInt(rate) != 0) return; // Not active
        }

        ActionRecord record = new ActionRecord(tag);

        Stack<ActionRecord> stack = actionStack.get();
        // At eight open actions, the new record is tagged, an overflow is reported, and every open
        // action on this thread is discarded. The clear empties the stack, so the loop body runs
        // once and the new record becomes the only entry.
        while (stack.size() >= 8) {
            // Tag the record with the overflow
            record.params.put("instrumentation-error", "overflow");

            // This runs before the push, so the error attributes set by reportUncaughtException
            // land on the old top record, which is then discarded.
            reportUncaughtException(new StackOverflowError("Instrumenting action caused overflow: " + tag), Thread.currentThread());

            stack.removeAllElements();
        }
        stack.push(record);

        // These attributes go to the record just pushed, which is now the top of the stack.
        setActionAttributeInternal("date", CoreUtils.formatDate(new Date(HawkAuthHeader.currentTime())));
        setActionIntAttributeInternal("instrumentationRate", rate);
    }

    @AnyThread
    static void endAction() {
        instance.popAction();
    }

    @AnyThread
    @SuppressWarnings("WeakerAccess")
    @Nullable ActionRecord popAction() {
        Stack<ActionRecord> stack = actionStack.get();
        // An end with no matching start returns null and records nothing.
        if (stack.isEmpty()) {
            return null;
        }

        ActionRecord record = stack.pop();
        record.stop();
        // The record's toString is appended to the timing line as its perf data.
        if (enabled) recordTimingDetails(record.action, record.startNanos, record.toString());

        synchronized (this) {
            // Uses the same monitor as takeActions.
            actionBuffer.add(record);
        }

        return record;
    }

    @AnyThread
    static void recordQueueWait(long startNanos) {
        recordElapsed("queueWaitMs", startNanos);
    }

    @AnyThread
    static void recordElapsed(@NonNull String name, long startNanos) {
        // Elapsed milliseconds since startNanos, stored on the current action.
        setActionDoubleAttribute(name, (System.nanoTime() - startNanos) / (1000.0f * 1000.0f));
    }

    @AnyThread
    static void setActionAttribute(@NonNull String key, String value) {
        instance.setActionAttributeInternal(key, value);
    }

    @AnyThread
    static void setActionIntAttribute(@NonNull String key, int value) {
        instance.setActionIntAttributeInternal(key, value);
    }

    @AnyThread
    static void setActionLongAttribute(@NonNull String key, long value) {
        instance.setActionLongAttributeInternal(key, value);
    }

    @AnyThread
    static void setActionDoubleAttribute(@NonNull String key, double value) {
        instance.setActionDoubleAttributeInternal(key, value);
    }

    @AnyThread
    static void setActionBooleanAttribute(@NonNull String key, boolean value) {
        instance.setActionBooleanAttributeInternal(key, value);
    }

    @AnyThread
    static void setActionObjectAttribute(@NonNull String key, Object value) {
        instance.setActionObjectAttributeInternal(key, value);
    }

    @AnyThread
    void setActionAttributeInternal(@NonNull String key, String value) {
        Stack<ActionRecord> stack = actionStack.get();
        if (stack.isEmpty()) return; // Nothing to log within
        // Writes only to the innermost open action on the calling thread; outer actions are left
        // untouched.
        stack.peek().params.put(key, value);
    }

    @AnyThread
    void setActionIntAttributeInternal(@NonNull String key, int value) {
        Stack<ActionRecord> stack = actionStack.get();
        if (stack.isEmpty()) return; // Nothing to log within
        stack.peek().params.put(key, value);
    }

    @AnyThread
    void setActionLongAttributeInternal(@NonNull String key, long value) {
        Stack<ActionRecord> stack = actionStack.get();
        if (stack.isEmpty()) return; // Nothing to log within
        stack.peek().params.put(key, value);
    }

    @AnyThread
    void setActionDoubleAttributeInternal(@NonNull String key, double value) {
        Stack<ActionRecord> stack = actionStack.get();
        if (stack.isEmpty()) return; // Nothing to log within
        stack.peek().params.put(key, value);
    }

    @AnyThread
    void setActionBooleanAttributeInternal(@NonNull String key, boolean value) {
        Stack<ActionRecord> stack = actionStack.get();
        if (stack.isEmpty()) return; // Nothing to log within
        stack.peek().params.put(key, value);
    }

    @AnyThread
    void setActionObjectAttributeInternal(@NonNull String key, Object value) {
        Stack<ActionRecord> stack = actionStack.get();
        if (stack.isEmpty()) return; // Nothing to log within
        // A non-null value is stored as its toString; null is stored as null.
        if (value == null) {
            stack.peek().params.put(key, null);
        } else {
            stack.peek().params.put(key, value.toString());
        }
    }
}
