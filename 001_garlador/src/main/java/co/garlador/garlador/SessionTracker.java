/*
 * Turns app lifecycle callbacks into session analytics and recording control. Starting the app
 * queues a session-started event, and pausing stops the recorder. Stopping queues a session-ended
 * event, flushes the queue, resets the session id, stops the recorder and stores the current time
 * offset.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class SessionTracker implements AppLifecycleListener {

    private final SessionIdSource settings;
    private final EventManager eventManager;
    private final RecordingManager recorder;
    private final SharedPreferences prefs;

    @NonNull
    private final Uri uri;

    private boolean started;

    SessionTracker(@NonNull Context context, @NonNull Uri uri) {
        DependencyManager dep = DependencyManager.getInstance(context);

        this.eventManager = dep.getEventManager();
        this.recorder = dep.getRecordingManager();
        this.settings = dep.getSettings();
        this.prefs = dep.getSharedPreferences();
        this.uri = uri;
    }

    @Override public void onAppStarted() {
        // A plain start passes no resolved link, so the event carries no url. If a session is
        // already marked started, it only sets the flag again.
        this.startSession(null, false);
    }

    @Override public void onAppResumed() { }

    @Override public void onAppPaused() {
        this.recorder.stop();
    }

    @Override public void onAppStopped() {
        // The ended event reads the session id before resetSession below replaces it, so these
        // calls must stay in this order.
        this.eventManager.addEvent(SessionEndedEvent.forSession(this.settings.getSessionId()));

        // Flush the queued events and end the session.
        this.eventManager.flushQueueAsync();
        this.settings.resetSession();
        this.started = false;

        this.recorder.stop();

        // The offset is taken from HawkAuthHeader and written asynchronously through apply, under
        // the key garlador-local-time-offset.
        this.prefs.edit()
                     .putLong("garlador-local-time-offset", HawkAuthHeader.getTimeOffset())
                     .apply();
    }

    void startSession(@Nullable Uri resolvedUri, boolean forceReattribution) {
        // One start event per session unless reattribution is forced; only onAppStopped resets
        // started.
        if (forceReattribution || !this.started) {
            this.eventManager.addEvent(SessionStartedEvent.create(this.settings.getSessionId(), this.uri,
                    resolvedUri));
        }
        this.started = true;
    }
}
