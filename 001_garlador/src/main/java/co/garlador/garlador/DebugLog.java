/*
 * Collects diagnostics for the library through one shared instance, with the static methods
 * forwarding to it. Log calls go to logcat, and the recorded ones also go into bounded timestamped
 * buffers. Sampled traces sit on a per-thread stack and gain attributes while open. When ended,
 * they move into a shared buffer that drainEvents or getDebugData empties. Throwables and explicit
 * reports become payloads carrying device info and both trace buffers, handed to a DebugSink; a
 * crash payload built before setSink is parked and sent when the sink arrives. Debug, error and
 * timing output is skipped unless setEnabled(true) was called, which also passes the flag to
 * JNI.setDebug.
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

class DebugLog {
    /**
     * Read from any thread without locking; false until setEnabled(true). It gates logDebug,
     * logError, logTiming and the timing log in popAction, but not logAndRecord or logWarning.
     */
    private static volatile boolean enabled = false;

    /**
     * Timestamped lines from logAndRecord and logDebug, guarded by locking on the buffer itself;
     * buildExtendedInfo copies it with toArray into each report.
     */
    private final RingBuffer<String> logTrace = new RingBuffer<String>(50);
    /**
     * Timestamped timing lines from logTimingInternal, locked the same way and also copied into
     * reports.
     */
    private final RingBuffer<String> callTrace = new RingBuffer<String>(50);
    /**
     * Finished traces from popAction waiting for drainEventsInternal; guarded by the instance
     * monitor (the synchronized method and synchronized (this)), not by its own lock.
     */
    private final RingBuffer<TimedEvent> actions = new RingBuffer<TimedEvent>(50);
    private static String packageName;
    /**
     * Used only for the sampling decision in beginSampledTraceInternal.
     */
    private final static Random random = new SecureRandom();
    /**
     * Guards pendingDebugData and the null test of sink in sendThrowableInternal, so parking a
     * payload and flushing it in attachSink do not interleave.
     */
    private final Object sinkLock = new Object();

    private volatile DebugSink sink;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
        JNI.setDebug(enable);
    }

    public static void logAndRecord(String message, Object... args) {
        instance.logAndRecordInternal(message, args);
    }
    /**
     * Formats the message, then writes it to logcat at warning level and into logTrace whatever
     * the enabled flag is.
     */
    void logAndRecordInternal(String message, Object... args) {
        message = formatMessage(message, args);
        try {
            Log.w("Garlador", message);
        } catch (RuntimeException e) {
            // Fall back to stdout where the Android log is unavailable.
            System.out.println(message);
        }

        synchronized (logTrace) {
            logTrace.add(timestampMessage(message));
        }
    }

    public static void logWarning(@NonNull String message, Object... args) {
        instance.logWarningInternal(message, args);
    }
    /**
     * Logs at warning level only; unlike logAndRecord it adds nothing to logTrace.
     */
    void logWarningInternal(@NonNull String message, Object... args) {
        Log.w("Garlador", formatMessage(message, args));
    }

    /**
     * Holds the latest crash payload built while no sink was attached; a newer one replaces an
     * older one, so at most one is delivered later.
     */
    private Map<String, Object> pendingDebugData;
    static void setSink(DebugSink sink) {
        instance.attachSink(sink);
    }
    /**
     * Sends a parked crash payload to the new sink once, then clears it so a later attach does not
     * resend it.
     */
    void attachSink(DebugSink sink) {
        this.sink = sink;
        synchronized (sinkLock) {
            if (pendingDebugData != null) {
                sink.send(pendingDebugData);
                pendingDebugData = null;
            }
        }
    }

    /**
     * Sample rate used by beginTrace; it stays 0 until applyDefaultRate, and 0 makes beginTrace
     * record nothing.
     */
    private volatile int defaultRate = 0;
    static void applyDefaultRate(int defaultRate) {
        instance.setDefaultRate(defaultRate);
    }
    void setDefaultRate(int defaultRate) {
        this.defaultRate = defaultRate;
    }

    static void setPackageName(String packageName) {
        DebugLog.packageName = packageName;
    }

    static void resetNative() {
        JNI.setDebugLogger();
    }

    /**
     * Shared instance behind every static entry point.
     */
    static final DebugLog instance = new DebugLog();

    public static void logDebug(String message) {
        instance.logDebugInternal(message);
    }
    void logDebugInternal(String message) {
        if (!enabled) {
            return;
        }
        // Prefixes the thread name and cuts the message to its first 4096 characters via %.4096s,
        // so a 5000-character message is logged as 4096 characters.
        message = String.format("Thread %s: %.4096s", getThreadName(), message);
        logToLogcat("Garlador", message);
        synchronized (logTrace) {
            logTrace.add(timestampMessage(message));
        }
    }

    public static void logError(String message, Object... args) {
        instance.logErrorInternal(message, args);
    }
    void logErrorInternal(String message, Object... args) {
        if (!enabled) {
            return;
        }
        // Formats first, then reuses logDebugInternal for the thread prefix, length cap, logcat
        // output and logTrace entry.
        logDebugInternal(formatMessage(message, args));
    }

    private static String formatMessage(String message, Object... args) {
        // With no arguments the message is returned untouched, so a literal % in it is never
        // parsed.
        if (args == null || args.length <= 0) {
            return message;
        }

        // A malformed format string throws here; report it and fall back to the raw message.
        try {
            message = String.format(message, args);
            return message;
        } catch (IllegalFormatException e) {
            // reportThrowable builds and sends a full crash payload; the unformatted string is
            // still returned to the caller.
            reportThrowable(e);
            return message;
        }
    }

    public static void logTiming(String message, long startTimeNanos) {
        instance.logTimingInternal(message, startTimeNanos, null);
    }
    void logTimingInternal(String message, long startTimeNanos, @Nullable String extras) {
        if (!enabled) {
            return;
        }
        // Elapsed nanoseconds to milliseconds, e.g. a 1,500,000 ns gap is printed as
        // total_time=1.50ms.
        double time = (System.nanoTime() - startTimeNanos) / 1_000_000.0;

        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale.
        message = String.format(Locale.ENGLISH, "Thread %s: %s total_time=%.2fms", getThreadName(), message, time);
        if (extras != null) {
            message = message + " " + extras;
        }

        // Timing lines use their own logcat tag, separate from other debug output.
        logToLogcat("GarladorCanonical", message);
        synchronized (callTrace) {
            callTrace.add(timestampMessage(message));
        }
    }

    private static void logToLogcat(String tag, String message) {
        try {
            Log.d(tag, message);
        } catch (RuntimeException e) {
            // Fall back to stdout where the Android log is unavailable.
            System.out.println(message);
        }
    }

    /**
     * Produces printed-stack-trace text for the throwable and then each cause, walking getCause
     * until null; suppressed exceptions are not included.
     */
    static String stackTraceToString(Throwable throwable) {
        StringBuilder sb = new StringBuilder(throwable.toString() + '\n');

        for (StackTraceElement elem : throwable.getStackTrace()) {
            sb.append("\t at ");
            sb.append(elem.toString());
            sb.append("\n");
        }

        while ((throwable = throwable.getCause()) != null) {
            sb.append("Caused by: ");
            sb.append(throwable.toString());
            sb.append("\n");
            for (StackTraceElement elem : throwable.getStackTrace()) {
                sb.append("\t at ");
                sb.append(elem.toString());
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    private static String getThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Wraps e with a message of the form context: class name: original message, keeping e's cause
     * and copying e's stack trace. The report therefore points at where e was thrown rather than
     * at this method.
     */
    static void reportException(@NonNull String context, @NonNull Exception e) {
        Exception wrapper = new Exception(formatMessage("%s: %s: %s",
                context,
                e.getClass().getName(),
                e.getMessage()
        ), e.getCause());
        wrapper.setStackTrace(e.getStackTrace());
        reportThrowable(wrapper);
    }

    static void reportThrowable(Throwable throwable) {
        instance.sendThrowableInternal(throwable, Thread.currentThread());
    }
    static void sendThrowable(Throwable throwable, Thread thread) {
        instance.sendThrowableInternal(throwable, thread);
    }

    /**
     * Logs the full trace and tags any open trace on this thread with error attributes. It then
     * builds a payload of text plus extended device info, stack trace and thread name for the
     * sink.
     */
    void sendThrowableInternal(Throwable throwable, Thread thread) {
        logAndRecord("Caught RuntimeException in thread %s: %s", thread.getName(), stackTraceToString(throwable));
        recordThrowableDetails(throwable);

        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("text", "Uncaught RuntimeException");
        Map<String, Object> data = buildExtendedInfo();
        data.put("stacktrace", stackTraceToString(throwable));
        data.put("thread", thread.getName());
        payload.put("data", data);
        synchronized (sinkLock) {
            if (sink == null) {
                // logDebug prints only when enabled; the payload is kept either way.
                logDebug("Not configured for connectivity yet, storing debug data for later");
                pendingDebugData = payload;
            } else {
                sink.send(payload);
            }
        }

        // After the payload is sent or parked, a WrappedException is rethrown to the caller; any
        // other throwable returns normally.
        if (throwable instanceof WrappedException)
            throw (WrappedException) throwable;
    }

    static void recordThrowable(Throwable throwable) {
        instance.recordThrowableDetails(throwable);
    }
    /**
     * Affects only the innermost open trace on the current thread; with none open the attributes
     * are dropped.
     */
    void recordThrowableDetails(Throwable throwable) {
        putStringAttribute("error", throwable.getClass().getName());
        putStringAttribute("error-message", throwable.getMessage());
    }

    static void reportDebugData(String reason) {
        instance.submitDebugData(reason);
    }
    /**
     * Unlike crash reports, a report made before a sink exists is not kept, only logged.
     */
    void submitDebugData(String reason) {
        if (sink == null) {
            logAndRecord("Not submitting debug data since the SDK hasn't been configured yet, make sure you call Garlador.start() before calling submitDebugData");
            return;
        }
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("text", reason);
        payload.put("data", buildExtendedInfo());
        sink.send(payload);
    }

    @NonNull
    static List<TimedEvent> drainEvents() {
        return instance.drainEventsInternal();
    }

    @NonNull
    synchronized List<TimedEvent> drainEventsInternal() {
        List<TimedEvent> events = new ArrayList<TimedEvent>(actions.size());
        while (actions.size() > 0) {
            events.add(actions.remove());
        }
        return events;
    }

    @Nullable
    static Map<String, Object> getDebugData() {
        return instance.buildDebugPayload();
    }

    @Nullable
    Map<String, Object> buildDebugPayload() {
        // Draining consumes the events, so a second call with no new traces in between returns
        // null.
        List<TimedEvent> events = drainEvents();
        if (events.size() == 0) {
            return null;
        }
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("context", getDeviceInfo());
        payload.put("data", events);
        return payload;
    }

    private static Map<String, Object> getDeviceInfo() {
        return instance.baseDeviceInfo();
    }

    private Map<String, Object> baseDeviceInfo() {
        Map<String, Object> debugInfo = new HashMap<String, Object>();
        debugInfo.put("hardware", android.os.Build.MODEL);
        debugInfo.put("os", android.os.Build.VERSION.RELEASE);
        debugInfo.put("platform", "Android");
        debugInfo.put("sdkVersion", "4.0.2");

        return debugInfo;
    }

    /**
     * Starts from baseDeviceInfo and adds both trace buffers, the package name when set, disk
     * figures on API 18 and later, and free heap.
     */
    private Map<String, Object> buildExtendedInfo() {
        Map<String, Object> debugInfo = baseDeviceInfo();
        synchronized (callTrace) {
            debugInfo.put("callTrace", callTrace.toArray());
        }
        synchronized (logTrace) {
            debugInfo.put("logTrace", logTrace.toArray());
        }

        if (packageName != null) {
            debugInfo.put("package", packageName);
        }

        // StatFs.getAvailableBytes and getTotalBytes need API 18, matching @RequiresApi on
        // getDiskProperties.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            debugInfo.put("diskProperties", getDiskProperties());
        }

        debugInfo.put("availableHeapSpace", getAvailableHeap());

        return debugInfo;
    }

    @RequiresApi(18)
    private static Map<String, Long> getDiskProperties() {
        StatFs statsInternal = new StatFs(Environment.getDataDirectory().getPath());
        Map<String, Long> diskProperties = new HashMap<String, Long>();
        diskProperties.put("free", statsInternal.getAvailableBytes());
        diskProperties.put("capacity", statsInternal.getTotalBytes());

        // Without a Garlador instance or its context, only the free and capacity figures are
        // returned.
        Context context = null;
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) {
            context = garlador.getContext();
        }
        if (context == null) {
            return diskProperties;
        }
        File dataDirectory = context.getFilesDir();
        long garladorOnDiskSize = 0;

        File internalStorage = new File(dataDirectory, "Garlador");
        File retryDirectory = new File(dataDirectory, "Garlador-Retry");
        File uploadDirectory = new File(dataDirectory, "Garlador-Upload");

        // Sums the library's three storage directories under the app files directory, with sizing
        // done by FileUtils.directorySize.
        garladorOnDiskSize += FileUtils.directorySize(internalStorage);
        garladorOnDiskSize += FileUtils.directorySize(retryDirectory);
        garladorOnDiskSize += FileUtils.directorySize(uploadDirectory);

        // shared_prefs sits next to the files directory. Only names containing "garlador", matched
        // case-sensitively, are counted.
        File sp = new File(dataDirectory.getParentFile(), "shared_prefs");
        File[] listFiles = sp.listFiles();
        // listFiles returns null when the directory is missing or unreadable, and then no
        // preference files are counted.
        if (listFiles != null) {
            for (File f : listFiles) {
                if (f.getName().contains("garlador")) {
                    garladorOnDiskSize += f.length();
                }
            }
        }

        diskProperties.put("garlador", garladorOnDiskSize);
        return diskProperties;
    }

    private static long getAvailableHeap() {
        Runtime runtime = Runtime.getRuntime();
        // Heap the VM can still use: max minus in-use. For example, max 256 MB, total 64 MB and
        // free 16 MB give 256 − 48 = 208 MB.
        long allocatedMemory = runtime.totalMemory() - runtime.freeMemory();
        return runtime.maxMemory() - allocatedMemory;
    }




    private static String timestampMessage(String message) {
        // Seconds with a millisecond fraction, e.g. 12345678 ms gives the prefix 12345.678.
        double now = System.currentTimeMillis() / 1_000.0;
        return String.format(Locale.ENGLISH, "%.3f %s", now, message);
    }

    @AnyThread
    static void beginTrace(@NonNull String action) {
        // Uses the default rate, so this records nothing until applyDefaultRate sets a non-zero
        // rate.
        instance.beginSampledTraceInternal(action, instance.defaultRate);
    }

    @AnyThread
    static void beginSampledTrace(@NonNull String action, int sampleRate) {
        instance.beginSampledTraceInternal(action, sampleRate);
    }

    @AnyThread
    void beginSampledTraceInternal(@NonNull String action, int sampleRate) {
        // Rate 0 turns tracing off; otherwise about one call in sampleRate is traced. nextInt(4)
        // returns 0 to 3 and only 0 proceeds, about 25%, while rate 1 always proceeds. A negative
        // rate makes nextInt throw IllegalArgumentException.
        if (sampleRate == 0) {
            return;
        }

        if (random.nextInt(sampleRate) != 0) {
            return;
        }

        TimedEvent trace = new TimedEvent(action);
        Stack<TimedEvent> stack = actionStacks.get();
        // At eight open traces the stack is treated as leaked: an overflow error is reported, the
        // stack is cleared and the new trace becomes its only entry.
        if (stack.size() >= 8) {
            // A missing end trace most likely left actions on the stack
            trace.extras.put("instrumentation-error", "overflow");
            sendThrowableInternal(new StackOverflowError("Instrumenting action caused overflow: " + action), Thread.currentThread());
            stack.removeAllElements();
        }
        stack.push(trace);
        // Both attributes land on the new trace, which is now on top of this thread's stack.
        putStringAttribute("date",  FileUtils.formatDate(new Date(HawkAuthHeader.currentTime())));
        putIntAttribute("instrumentationRate", sampleRate);
    }

    @AnyThread
    static void endTrace() {
        instance.popAction();
    }

    @Nullable
    @AnyThread
    TimedEvent popAction() {
        // Each thread pops only its own traces; with none open this returns null and stores
        // nothing.
        Stack<TimedEvent> stack = actionStacks.get();
        if (stack.size() == 0) {
            return null;
        }
        TimedEvent trace = stack.pop();
        trace.finish();
        // Timing is logged only when enabled, but the finished trace is stored in actions either
        // way.
        if (enabled) {
            logTimingInternal(trace.action, trace.startNanos, trace.toString());
        }
        synchronized (this) {
            actions.add(trace);
        }
        return trace;
    }

    @AnyThread
    static void recordQueueWait(long startedWaitingNanos) {
        // Wait time in milliseconds, attached as queueWaitMs to the current thread's open trace if
        // there is one.
        float delayMillis = (System.nanoTime() - startedWaitingNanos) / 1_000_000.0f;
        annotateDouble("queueWaitMs", delayMillis);
    }

    @AnyThread
    static void annotate(@NonNull String key, String value) {
        instance.putStringAttribute(key, value);
    }

    @AnyThread
    static void annotateInt(@NonNull String key, int value) {
        instance.putIntAttribute(key, value);
    }

    @AnyThread
    static void annotateDouble(@NonNull String key, double value) {
        instance.putDoubleAttribute(key, value);
    }

    @AnyThread
    static void annotateBoolean(@NonNull String key, boolean value) {
        instance.putBooleanAttribute(key, value);
    }

    @AnyThread
    void putStringAttribute(@NonNull String key, String value) {
        // Same pattern in all four put methods: the value goes into the extras of the innermost
        // open trace on this thread, and is dropped when none is open.
        Stack<TimedEvent> stack = actionStacks.get();
        if (stack.size() == 0) {
            return;
        }
        TimedEvent trace = stack.peek();
        trace.extras.put(key, value);
    }

    @AnyThread
    void putIntAttribute(@NonNull String key, int value) {
        Stack<TimedEvent> stack = actionStacks.get();
        if (stack.size() == 0) {
            return;
        }
        TimedEvent trace = stack.peek();
        trace.extras.put(key, value);
    }

    @AnyThread
    void putDoubleAttribute(@NonNull String key, double value) {
        Stack<TimedEvent> stack = actionStacks.get();
        if (stack.size() == 0) {
            return;
        }
        TimedEvent trace = stack.peek();
        trace.extras.put(key, value);
    }

    @AnyThread
    void putBooleanAttribute(@NonNull String key, boolean value) {
        Stack<TimedEvent> stack = actionStacks.get();
        if (stack.size() == 0) {
            return;
        }
        TimedEvent trace = stack.peek();
        trace.extras.put(key, value);
    }

    /**
     * Gives each thread its own stack, created empty on first access, so traces nest per thread
     * and the stacks need no locking.
     */
    private final ThreadLocal<Stack<TimedEvent>> actionStacks = new ThreadLocal<Stack<TimedEvent>>() {
        protected Stack<TimedEvent> createStack() {
            return new Stack<TimedEvent>();
        }

        @Override
        protected Stack<TimedEvent> initialValue() {
            return createStack();
        }
    };

    /**
     * Receiver for finished payloads; each payload built here holds a text entry and a data entry.
     */
    interface DebugSink {
        void send(Map<String, Object> debugData);
    }
}
