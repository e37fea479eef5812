package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * The share-dismissed event: the chooser closed without a target being picked. It carries the share id and the chosen target, if any.
 */
class ShareDismissedEvent extends AnalyticsEvent {
    private ShareDismissedEvent(String sessionId, String shareId, @Nullable String channel) {
        super("share-dismissed", sessionId);
        this.eventData.sharingId = shareId;
        this.eventData.channel = channel;
    }

    static ShareDismissedEvent create(String sessionId, String shareId, @Nullable String channel) {
        return new ShareDismissedEvent(sessionId, shareId, channel);
    }
}
