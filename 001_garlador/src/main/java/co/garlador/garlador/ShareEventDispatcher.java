/*
 * Each incoming share notification is first recorded as a sampled debug action and then, if a
 * listener exists, posted to that listener's handler wrapped in a small notifier runnable. A
 * received share in the first session also produces a link-clicked notification built from the
 * share, unless linkClicked has already run. Separately, the referral link is stored in
 * SharedPreferences and handed to a pending user-id listener, with userIdLock keeping the
 * store-and-notify path and getUserId from missing each other.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Logs share notifications and forwards them to the registered listener.
 */
class ShareEventDispatcher implements ShareEventHandler {
    /**
     * Static and only read here, for the hasLegacyListener log attribute, so whatever sets it
     * affects every dispatcher.
     */
    static boolean legacyListenerSet = false;

    @NonNull
    private final ReferralTracker referralTracker;
    @NonNull
    private final SharedPreferences prefs;
    /**
     * May be null; each notify path logs first and then returns early when it is.
     */
    @Nullable
    final BaseEventListener listener;
    /**
     * Holds at most one pending listener and is guarded by userIdLock.
     */
    @Nullable
    Garlador.OnUserIdReceivedListener userIdListener;
    final Object userIdLock = new Object();

    /**
     * Set by linkClicked and never cleared, so after one real link click no first-session link
     * click is built by this dispatcher.
     */
    private boolean linkClickedSeen = false;

    ShareEventDispatcher(@NonNull final ReferralTracker referralTracker,
          @NonNull final SharedPreferences prefs,
          @Nullable BaseEventListener listener) {
        this.referralTracker = referralTracker;
        this.prefs = prefs;
        this.listener = listener;
    }

    @Override
    public void sentShareOpened(final SentShareOpenedEvent event) {
        logSentShareOpened(event);

        if (listener == null) {
            return;
        }

        CoreUtils.runOnHandler(listener, new SentShareOpenedNotifier(this, event));
    }

    private void logSentShareOpened(@NonNull SentShareOpenedEvent event) {
        // Logging runs before the listener check so notifications are recorded even when nobody
        // listens; endAction in finally closes the action even if an attribute call throws.
        DebugLogger.startSampledAction("notification", 1);
        try {
            DebugLogger.setActionAttribute("type", "sent-share-opened");
            DebugLogger.setActionAttribute("createdAt", CoreUtils.formatDate(event.getCreatedAt()));
            DebugLogger.setActionBooleanAttribute("isFirstSession", event.isFirstSession());
            Share share = event.getShare();
            if (share != null) {
                // String.valueOf turns a null URL or referral code into the text "null" instead of
                // failing.
                DebugLogger.setActionAttribute("url", String.valueOf(share.getUrl()));
                DebugLogger.setActionAttribute("referralCode", String.valueOf(share.getReferralCode()));
            }
            DebugLogger.setActionAttribute("receiverUserId", event.getReceiverUserId());
            DebugLogger.setActionBooleanAttribute("hasListener", listener != null);
            DebugLogger.setActionBooleanAttribute("hasLegacyListener", legacyListenerSet);
        } finally {
            DebugLogger.endAction();
        }
    }

    @Override
    public void receivedShareOpened(ReceivedShareOpenedEvent event) {
        logReceivedShareOpened(event);

        if (listener == null) {
            return;
        }

        // Posted before the link-click notifier built below.
        CoreUtils.runOnHandler(listener, new ReceivedShareOpenedNotifier(this, event));

        final Share share = event.getShare();
        // Example: in the first session, with a share present and no earlier linkClicked call, the
        // listener gets receivedShareOpened and then a linkClicked carrying the share's URL and
        // referral code; outside the first session only the former is posted.
        if (event.isFirstSession() && share != null && !linkClickedSeen) {
            final LinkClickedEvent linkClicked =
                    new LinkClickedEvent(share.getUrl(), share.getReferralCode());
            CoreUtils.runOnHandler(listener, new FirstSessionLinkClickedNotifier(this, linkClicked));
        }
    }

    private void logReceivedShareOpened(ReceivedShareOpenedEvent event) {
        DebugLogger.startSampledAction("notification", 1);
        try {
            DebugLogger.setActionAttribute("type", "received-share-opened");
            DebugLogger.setActionAttribute("createdAt", CoreUtils.formatDate(event.getCreatedAt()));
            DebugLogger.setActionBooleanAttribute("isFirstSession", event.isFirstSession());
            Share share = event.getShare();
            if (share != null) {
                DebugLogger.setActionAttribute("url", String.valueOf(share.getUrl()));
                DebugLogger.setActionAttribute("referralCode", String.valueOf(share.getReferralCode()));
            }
            DebugLogger.setActionAttribute("senderUserId", event.getSenderUserId());
            DebugLogger.setActionBooleanAttribute("hasListener", listener != null);
            DebugLogger.setActionBooleanAttribute("hasLegacyListener", legacyListenerSet);
        } finally {
            DebugLogger.endAction();
        }
    }

    public void linkClicked(LinkClickedEvent event) {
        // The flag is set before the listener check, so it blocks the built link click even when
        // no listener is registered.
        linkClickedSeen = true;
        logLinkClicked(event);

        if (listener == null) {
            return;
        }

        CoreUtils.runOnHandler(listener, new LinkClickedNotifier(this, event));
    }

    private void logLinkClicked(LinkClickedEvent event) {
        DebugLogger.startSampledAction("notification", 1);
        try {
            DebugLogger.setActionAttribute("type", "link-clicked");
            DebugLogger.setActionAttribute("url", String.valueOf(event.getUrl()));
            DebugLogger.setActionAttribute("referralCode", String.valueOf(event.getReferralCode()));
            DebugLogger.setActionBooleanAttribute("hasListener", listener != null);
            DebugLogger.setActionBooleanAttribute("hasLegacyListener", legacyListenerSet);
        } finally {
            DebugLogger.endAction();
        }
    }

    @Override
    public void onReferralLinkReceived(@NonNull final String link) {
        // The code and the stored preference are updated before the listener is notified, so a
        // getUserId call from then on finds the stored link.
        referralTracker.setCode(link);

        // Store link in shared preferences
        prefs.edit().putString("garlador-referral-link", link).apply();
        // Only the listener last registered by getUserId is notified; UserIdCallback clears it.
        synchronized (userIdLock) {
            if (userIdListener != null) {
                CoreUtils.runOnHandler(userIdListener, new UserIdCallback(this, link));
            }
        }
    }

    /**
     * With a stored link, the listener is called synchronously on the caller's thread. Otherwise
     * it is kept until onReferralLinkReceived, replacing any earlier one. The link is read under
     * the lock, so a link stored meanwhile is either read here or finds the listener kept.
     */
    void getUserId(@NonNull Garlador.OnUserIdReceivedListener listener) {
        synchronized (userIdLock) {
            String referralLink = prefs.getString("garlador-referral-link", null);
            if (referralLink != null) {
                listener.onUserIdReceived(referralLink);
            } else {
                this.userIdListener = listener;
            }
        }
    }
}
