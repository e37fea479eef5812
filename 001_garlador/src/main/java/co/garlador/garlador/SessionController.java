package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * SessionController manages the start and end of user sessions.
 * It does this by enqueuing appropriate events in the eventQueue:
 * When the application returns to foreground, a session-started event is
 * enqueued.
 * When the application goes in the background, a session-ended event is
 * enqueued, as well as an event flush.
 */
class SessionController implements LifecycleCallbacks.LifecycleListener {

    private final EventQueue eventQueue;
    private final RecordingManager timeline;
    private final SessionIdSource idSource;
    private final SharedPreferences prefs;
    @NonNull
    private final Uri appUri;

    /**
     * True from the first start until backgrounding, so repeated foreground transitions do not
     * send duplicate session-started events.
     */
    private boolean sessionStarted;

    SessionController(@NonNull Context context, @NonNull Uri appUri) {
        Dependencies dependencies = Dependencies.getInstance(context);
        this.eventQueue = dependencies.getEventQueue();
        this.timeline = dependencies.getRecordingManager();
        this.idSource = dependencies.getSessionIdSource();
        this.prefs = dependencies.getSharedPreferences();
        this.appUri = appUri;
    }

    @Override
    public void onForeground() {
        startSession(null, false);
    }

    @Override
    public void onResumed() {
    }

    @Override
    public void onPaused() {
        timeline.pause();
    }
    
    @Override
    public void onBackground() {
        // Built with the current id before resetSession, so the end event carries the id of the
        // session it closes.
        SessionEndedEvent event = SessionEndedEvent.forSession(idSource.getSessionId());
        eventQueue.enqueue(event);
        // Enqueued first so that the flush can include the session-ended event.
        eventQueue.flushAsync();
        idSource.resetSession();
        sessionStarted = false;
        timeline.pause();
        prefs.edit()
             .putLong("garlador-local-time-offset", ServerTime.getLocalTimeOffset())
             .apply();
    }

    void startSession(@Nullable Uri url, boolean ctaClicked) {
        // A CTA click always records a start with its url, even in the middle of a session;
        // otherwise only the first start is recorded.
        if (ctaClicked || !sessionStarted) {
            SessionStartedEvent event = SessionStartedEvent.create(idSource.getSessionId(), appUri, url);
            eventQueue.enqueue(event);
        }
        sessionStarted = true;
    }
}
