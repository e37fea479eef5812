package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * The share-completed event: the chooser returned RESULT_OK. It carries the share id and the chosen target, if any.
 */
class ShareCompletedEvent extends AnalyticsEvent {
    private ShareCompletedEvent(String sessionId, String shareId, @Nullable String channel) {
        super("share-completed", sessionId);
        this.eventData.sharingId = shareId;
        this.eventData.channel = channel;
    }

    static ShareCompletedEvent create(String sessionId, String shareId, @Nullable String channel) {
        return new ShareCompletedEvent(sessionId, shareId, channel);
    }
}
