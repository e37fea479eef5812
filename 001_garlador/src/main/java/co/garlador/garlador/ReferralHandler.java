/*
 * Keeps the server-provided sharing path and referral code in SharedPreferences, traces each
 * received notification, and forwards events to an optional listener through FileUtils.postOrRun.
 * The referral code reaches a single user-id listener at most once. If a code is already stored,
 * registerUserIdListener calls the listener at once. Otherwise the listener is held until
 * onReferralCode posts the code to it and then clears it. The lock ties registration, delivery and
 * clearing together.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * ReferralHandler records URLs for sharing and notifies an OnUserIdReceivedListener once the
 * user id has been received.
 */
class ReferralHandler implements ApiClient.SessionListener {

    /**
     * Guards userIdListener across registration, onReferralCode and the posted delivery runnable.
     */
    private final Object lock = new Object();

    @NonNull
    private final String defaultSharingPath;
    @NonNull
    private final ReferralCodeManager codeManager;
    @NonNull
    private final SharedPreferences prefs;
    /**
     * May be null; then events are only traced and not delivered.
     */
    @Nullable
    final Garlador.OnEventsReceivedListener eventsListener;
    /**
     * Set only while no stored code exists, and cleared after its one delivery.
     */
    @Nullable
    private Garlador.OnUserIdReceivedListener userIdListener;

    ReferralHandler(@NonNull String defaultSharingPath,
                    @NonNull ReferralCodeManager codeManager,
                    @NonNull SharedPreferences prefs,
                    @Nullable Garlador.OnEventsReceivedListener eventsListener) {
        this.defaultSharingPath = defaultSharingPath;
        this.codeManager = codeManager;
        this.prefs = prefs;
        this.eventsListener = eventsListener;
    }

    @Override
    public void onSessionUpdate(@Nullable String sharingPath) {
        // A null path is written as-is; SharedPreferences treats a null putString as removing the
        // key, so getSharingPath then falls back to the default.
        saveSharingPath(sharingPath);
    }

    @Override
    public void onNotifications(@NonNull final List<Event> events) {
        // Computed once and used both as a trace annotation and to decide delivery.
        final boolean hasListener = eventsListener != null;
        for (Event event : events) {
            // Trace each received notification
            Logger.beginSampledTrace("notification", 1);
            Logger.annotate("type", event.type.toString());
            Logger.annotate("createdAt", FileUtils.formatDate(event.getCreatedAt()));
            Logger.annotateBoolean("isFirstSession", event.isFirstSession());
            Logger.annotate("url", event.getUrl());

            ReferralCode code = event.getReferralCode();
            // The referral code is optional on an event and is annotated only when present.
            if (code != null) {
                Logger.annotate("referralCode", code.toString());
            }
            Logger.annotate("senderUserId", event.getSenderUserId());
            Logger.annotate("receiverUserId", event.getReceiverUserId());
            Logger.annotateBoolean("hasListener", hasListener);

            Logger.endTrace();
        }
        if (hasListener) {
            FileUtils.postOrRun(eventsListener, new Runnable() {
                @Override
                public void run() {
                    eventsListener.onEventsReceived(events);
                }
            });
        }
    }

    @Override
    public void onReferralCode(@NonNull final String referralCode) {
        // The code is stored before the lock is taken, and apply updates the in-memory preferences
        // at once. A registration that runs after this point therefore finds the code and is
        // answered directly.
        codeManager.setCode(referralCode);
        prefs.edit()
             .putString("garlador-referral-link", referralCode)
             .apply();
        synchronized (lock) {
            // With no registered listener, the code is only stored; a later registration will read
            // it from preferences.
            if (userIdListener == null) return;
            FileUtils.postOrRun(userIdListener, new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // Re-checked when the runnable runs. If onReferralCode fires twice, two
                        // runnables may be posted, and only the first one delivers.
                        if (userIdListener == null) {
                            Logger.logDebug("OnUserIdReceivedListener callback already called. " +
                                    "Aborting");
                            return;
                        }

                        userIdListener.onUserIdReceived(referralCode);
                        // Clearing under the lock keeps the listener from being called a second
                        // time.
                        userIdListener = null;
                    }
                }
            });
        }

    }

    @Nullable
    String getSharingPath() {
        return prefs.getString("garlador-sharing-URL-path", defaultSharingPath);
    }

    private void saveSharingPath(@Nullable String sharingPath) {
        prefs.edit()
             .putString("garlador-sharing-URL-path", sharingPath)
             .apply();
    }

    void registerUserIdListener(@NonNull Garlador.OnUserIdReceivedListener listener) {
        synchronized (lock) {
            // Reading and storing under the lock keeps this from interleaving with the check in
            // onReferralCode.
            String oldReferralCode = prefs.getString("garlador-referral-link", null);
            if (oldReferralCode != null) {
                // This call runs synchronously on the caller's thread, unlike the posted delivery,
                // and the listener is not kept.
                listener.onUserIdReceived(oldReferralCode);
                return;
            }
            // A second registration before a code arrives replaces the first listener, which is
            // then never called.
            userIdListener = listener;
        }
    }
}
