package co.garlador.garlador;

/**
 * Builds the share-started event, sent once the share activity was started.
 */
final class ShareSuccessEventFactory {
    private ShareSuccessEventFactory() {
    }

    static AnalyticsEvent create(String sessionId, String shareId) {
        AnalyticsEvent event = new AnalyticsEvent("share-started", sessionId);
        event.eventData.sharingId = shareId;
        return event;
    }
}
