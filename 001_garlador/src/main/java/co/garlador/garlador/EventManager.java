/*
 * Work runs on one background handler thread per instance: addEvent, flushQueueAsync and
 * persisting all post there, while enqueueEvent and flushEvents do the actual work. A flush
 * empties the in-memory list under a static lock, appends whatever the queue file held, deleting
 * the file as it reads, and passes the combined list to ApiClient. Events handed back through
 * onEventsSent are written to the file again. sessionStarted tracks whether a session-started
 * event is waiting to come back from the client.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Takes care of event management.
 *
 * Events are queued in memory, flushed to the API client together with
 * any events stored on disk, and written back to disk when handed back.
 */
class EventManager implements EventQueueListener {
    /**
     * Gson needs the full generic type to read the queue file back as AnalyticsEvent objects.
     */
    private static final Type EVENT_LIST_TYPE = new EventListTypeToken().getType();

    private final Context context;
    private final Handler handler;
    private final ApiClient apiClient;
    private final Gson gson;

    /**
     * 1 MiB cap on the queue file, and a queue of 10 events triggers an automatic flush.
     */
    private final int maxFileSize;
    private final int maxQueueSize;
    /**
     * Static, so every EventManager instance shares this one lock even though each has its own
     * list.
     */
    private static final Object queueLock = new Object();
    private final List<AnalyticsEvent> eventQueue;

    private Boolean sessionStarted = false;

    @SuppressLint("HardwareIds")
    public EventManager(Context context) {
        this.context = context.getApplicationContext();
        this.maxFileSize = 1024 * 1024;
        this.maxQueueSize = 10;
        this.eventQueue = new ArrayList();

        this.handler = CoreUtils.createBackgroundHandler("EventManager");

        // Requires DependencyManager to be initialized and createApiClient to have run, otherwise
        // getApiClient throws.
        DependencyManager dependencyManager = DependencyManager.getInstance();
        this.gson = dependencyManager.getGson();
        this.apiClient = dependencyManager.getApiClient();

        // Registering here is how handed-back events reach onEventsSent and then the disk file.
        this.apiClient.setNotificationListener(this);
    }

    /**
     * Run a runnable on EventManager's handler thread.
     */
    void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Post a job to the background handler to save events to disk.
     */
    private void persistEvents(List<AnalyticsEvent> events) {
        post(new ListDelivery(this, events));
    }

    /**
     * Each call overwrites the whole file, so it holds only the list given in the latest call.
     */
    void writeQueueToDisk(List<AnalyticsEvent> eventQueue) {
        OutputStreamWriter writer = null;
        try {
            File queueFile = getQueueFile();
            writer = CoreUtils.openUtf8Writer(queueFile);
            writer.write(gson.toJson(eventQueue));
            writer.flush();

            if (queueFile.length() > maxFileSize) {
                // Over the cap, the oldest 90% are dropped and the write repeats: 200 events keep
                // the last 20, while a single event gives offset 1, an empty sublist and an empty
                // JSON array. The recursion stops once the file fits.
                int offset = Math.max(1, (int) (0.9 * eventQueue.size()));
                int endOffset = eventQueue.size();
                writeQueueToDisk(eventQueue.subList(offset, endOffset));
            }
        } catch (IOException e) {
            DebugLogger.logVerbose("Failed to save event queue to disk: %s", e.getMessage());
        } finally {
            CoreUtils.closeQuietly(writer);
        }
    }

    private List<AnalyticsEvent> readQueueFromDisk() {
        InputStreamReader reader = null;
        try {
            File queueFile = getQueueFile();
            if (!queueFile.exists()) {
                return Collections.emptyList();
            }

            reader = CoreUtils.openUtf8Reader(queueFile);
            // fromJson returns null for an empty file, which flushEvents guards against.
            List<AnalyticsEvent> savedEvents =
                    gson.fromJson(reader, EVENT_LIST_TYPE);

            // Deleting only after a successful parse hands the events to the caller alone; if
            // parsing throws, the file stays and the next flush reads it again.
            if (!queueFile.delete()) {
                DebugLogger.logDebug("Could not delete event queue from disk");
            }

            return savedEvents;
        } catch (IOException e) {
            DebugLogger.logVerbose("Failed to restore event queue from file: %s", e.getMessage());
        } catch (JsonParseException e) {
            DebugLogger.logVerbose("Got invalid JSON in event queue on disk, skipping: %s", e.getMessage());
        } finally {
            CoreUtils.closeQuietly(reader);
        }
        return Collections.emptyList();
    }

    File getQueueFile() {
        File queueFile = new File(new File(context.getFilesDir(), "Garlador"), "event-queue.json");
        // Creates the Garlador directory so opening the writer can succeed; the result is ignored
        // because the directory may already exist.
        queueFile.getParentFile().mkdirs();
        return queueFile;
    }

    /**
     * Enqueue an event on the handler thread.
     */
    public void addEvent(@NonNull AnalyticsEvent event) {
        post(new SessionDelivery(this, event));
    }

    void enqueueEvent(@NonNull AnalyticsEvent event) {
        int size;
        synchronized (queueLock) {
            eventQueue.add(event);
            size = eventQueue.size();
        }

        DebugLogger.logDebug("Event added to queue: " + event.eventName);

        // A session-started event flushes at once regardless of queue size; other events wait
        // until 10 are queued.
        if (event.eventName.equals("session-started")) {
            this.sessionStarted = true;
            flushEvents(true);
        } else if (size >= maxQueueSize) {
            flushQueue();
        }
    }

    /**
     * Post a flush of the queue on the handler.
     */
    void flushQueueAsync() {
        post(new FlushQueueTask(this));
    }

    void flushQueue() {
        flushEvents(true);
    }

    void flushEvents(boolean maySendNotifications) {
        List<AnalyticsEvent> queue;
        synchronized (queueLock) {
            // Copying and clearing under the lock means events added during the send start the
            // next batch instead of being lost or sent twice.
            queue = new ArrayList<>(eventQueue);
            eventQueue.clear();
        }

        List<AnalyticsEvent> diskQueue = readQueueFromDisk();
        if (diskQueue != null) {
            // Disk events are appended after the in-memory ones.
            queue.addAll(diskQueue);
        }

        if (queue.isEmpty()) {
            return;
        }

        apiClient.sendEvents(queue, maySendNotifications);
    }

    @Override
    public void onEventsSent(List<AnalyticsEvent> events) {
        for (AnalyticsEvent event : events) {
            if (event.eventName.equals("session-started")) {
                // Once the batch holding session-started comes back, the flag drops so
                // startSession may flush again.
                this.sessionStarted = false;
            }
        }

        persistEvents(events);
    }

    void startSession() {
        // Flushes only when no session-started is pending; repeated calls before the flag clears
        // do nothing.
        if (!isSessionStarted()) {
            sessionStarted = true;
            flushQueue();
        }
    }

    Boolean isSessionStarted() {
        return sessionStarted;
    }
}
