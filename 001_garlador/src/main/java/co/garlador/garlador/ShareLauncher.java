/*
 * Reports the outcome of a share. sendEvent builds a completed, dismissed or possibly-completed
 * event, queues it with the EventManager and runs the SharingManager completion callback. If a
 * listener is set, it then posts a ShareResultNotifier through CoreUtils.runOnHandler. setListener
 * also prepares the listener handler, stored in BaseEventListener.handleRef.
 */
package co.garlador.garlador;

import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class ShareLauncher {
    private final EventManager store;

    private final SessionIdSource settings;

    private final SharingManager manager;

    /**
     * Volatile, so a listener set on one thread is seen by sendEvent on another.
     * ShareResultNotifier reads this field again when it runs.
     */
    volatile BaseEventListener listener;

    ShareLauncher() {
        DependencyManager dependencyManager = DependencyManager.getInstance();
        this.store = dependencyManager.getEventManager();
        this.manager = dependencyManager.getSharingManager();
        this.settings = dependencyManager.getSettings();
    }

    @NonNull
    private AnalyticsEvent createEvent(boolean completed, String shareId, String sessionId){
        String targetPackageName = this.manager.getTargetPackage();
        // Set the target package name to null after getting its value as
        // it's no longer needed.
        this.manager.setTargetPackage(null);

        AnalyticsEvent event;
        if (completed) {
            event = ShareCompletedEvent.create(sessionId, shareId, targetPackageName);
        } else {
            // An unfinished share counts as dismissed only on API 22 or newer with no recorded
            // target package. On older versions, or when a target was recorded, it is reported as
            // possibly completed.
            boolean versionSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
            boolean emptyTargetPackage = targetPackageName == null || targetPackageName.isEmpty();
            boolean possibleDismissal = versionSupported && emptyTargetPackage;
            if (possibleDismissal) {
                event = ShareDismissedEvent.create(sessionId, shareId, targetPackageName);
            } else {
                event = SharePossiblyCompletedEvent.create(sessionId, shareId, targetPackageName);
            }
        }

        return event;
    }

    void sendEvent(boolean completed, String shareId) {
        AnalyticsEvent event = this.createEvent(completed, shareId, this.settings.getSessionId());
        this.store.addEvent(event);
        this.manager.runCompletionCallback();
        if (this.listener == null) {
            return;
        }
        CoreUtils.runOnHandler(this.listener,
            new ShareResultNotifier(this, event));
    }

    void setListener(@Nullable BaseEventListener listener) {
        if (listener != null) {
            // A handler is created only for a non-null listener. Passing null clears the listener
            // but leaves the earlier handler in handleRef.
            Handler listenerHandler = CoreUtils.createHandlerOrNull("ShareListener");
            BaseEventListener.handleRef.set(listenerHandler);
        }
        this.listener = listener;
    }
}
