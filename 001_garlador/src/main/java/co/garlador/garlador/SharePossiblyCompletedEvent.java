package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * The share-possibly-completed event: a target may have been picked, but the chooser did not report success. It carries the share id and the chosen target, if any.
 */
class SharePossiblyCompletedEvent extends AnalyticsEvent {
    private SharePossiblyCompletedEvent(String sessionId, String shareId, @Nullable String channel) {
        super("share-possibly-completed", sessionId);
        this.eventData.sharingId = shareId;
        this.eventData.channel = channel;
    }

    static SharePossiblyCompletedEvent create(String sessionId, String shareId, @Nullable String channel) {
        return new SharePossiblyCompletedEvent(sessionId, shareId, channel);
    }
}
