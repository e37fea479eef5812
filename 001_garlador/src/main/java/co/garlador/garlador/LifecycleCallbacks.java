/*
 * Turns per-activity callbacks into app-level events for an AppLifecycleListener. A count of
 * started activities marks the app's first start and the stop that leaves no activity started,
 * while resume and pause are forwarded for every activity. onActivityStarted also passes the
 * launch Intent's data URI to Garlador.handleDeepLink, marking the Intent so that the same link is
 * not handled twice. Each callback times itself through DebugLogger and reports any
 * RuntimeException instead of throwing it into the app's lifecycle.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Tracks started activities to tell the listener when the app starts, resumes, pauses and stops,
 * and hands deep links from starting activities to Garlador.
 */
class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Incremented on each start and decremented on each stop. For example: A starts (1, app
     * started), B starts (2), A stops (1), B stops (0, app stopped).
     */
    private int startedActivities = 0;
    private final @NonNull AppLifecycleListener listener;

    LifecycleCallbacks(@NonNull AppLifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            long start = System.nanoTime();
            DebugLogger.logVerbose("onActivityCreated() called with activity=%s, bundle=%s",
                    activity, savedInstanceState);
            DebugLogger.recordTiming("GarladorLifeCycleCallbacks.onActivityCreated", start);
        } catch (RuntimeException err) {
            DebugLogger.logThrowable(err);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            long start = System.nanoTime();
            DebugLogger.logVerbose("onActivityStarted() called with activity=%s", activity);
            startedActivities += 1;
            // Only the change from zero to one started activity counts as an app start.
            if (startedActivities == 1) {
                listener.onAppStarted();
            }
            // This runs on every start, not just the first, so each activity's launch Intent is
            // checked.
            Intent intent = activity.getIntent();
            if (intent == null) {
                DebugLogger.recordTiming("GarladorLifeCycleCallbacks.onActivityStartedNoIntent", start);
                return;
            }
            Uri data = intent.getData();
            if (data == null) {
                // Fast path for the common case
                DebugLogger.recordTiming("GarladorLifeCycleCallbacks.onActivityStartedNoUri", start);
                return;
            }
            // The flag is stored on the Intent itself, so starting the same activity again with
            // the same Intent sees the flag and skips the link.
            if (intent.getBooleanExtra("EXTRA_GARLADOR_INTENT_HANDLED", false)) {
                DebugLogger.logDebug("This link has already been handled, aborting");
                // This path returns without recording a timing.
                return;
            } else {
                // Set before handleDeepLink, so the Intent is marked even if handling throws.
                intent.putExtra("EXTRA_GARLADOR_INTENT_HANDLED", true);
            }
            Garlador.handleDeepLink(data);
            DebugLogger.recordTiming("GarladorLifeCycleCallbacks.onActivityStarted", start);
        } catch (RuntimeException err) {
            DebugLogger.logThrowable(err);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            long start = System.nanoTime();
            DebugLogger.logVerbose("onActivityResumed() called with activity=%s", activity);
            // Called for every resumed activity, so switching between activities repeats the
            // resume and pause events.
            listener.onAppResumed();
            DebugLogger.recordTiming("GarladorLifeCycleCallbacks.onActivityResumed", start);
        } catch (RuntimeException err) {
            DebugLogger.logThrowable(err);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            long start = System.nanoTime();
            DebugLogger.logVerbose("onActivityPaused() called with activity=%s", activity);
            listener.onAppPaused();
            DebugLogger.recordTiming("GarladorLifeCycleCallbacks.onActivityPaused", start);
        } catch (RuntimeException err) {
            DebugLogger.logThrowable(err);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            long start = System.nanoTime();
            DebugLogger.logVerbose("onActivityStopped() called with activity=%s", activity);
            startedActivities -= 1;

            // Zero and below both count as stopped, so a stop without a matching start still
            // reports the app as stopped.
            if (startedActivities <= 0) {
                listener.onAppStopped();
            }
            DebugLogger.recordTiming("GarladorLifeCycleCallbacks.onActivityStopped", start);
        } catch (RuntimeException err) {
            DebugLogger.logThrowable(err);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        try {
            long start = System.nanoTime();
            DebugLogger.logVerbose("onActivitySaveInstanceState() called with activity=%s, bundle=%s", activity, outState);
            DebugLogger.recordTiming("GarladorLifeCycleCallbacks.onActivitySaveInstanceState", start);
        } catch (RuntimeException err) {
            DebugLogger.logThrowable(err);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            long start = System.nanoTime();
            DebugLogger.logVerbose("onActivityDestroyed() called with activity=%s", activity);
            DebugLogger.recordTiming("GarladorLifeCycleCallbacks.onActivityDestroyed", start);
        } catch (RuntimeException err) {
            DebugLogger.logThrowable(err);
        }
    }
}
