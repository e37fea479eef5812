package co.garlador.garlador;

/**
 * Builds the share-started event, sent once the share activity was started.
 */
final class ShareSuccessEventFactory {
    private ShareSuccessEventFactory() {
    }

    static Event2 create(String sessionId, String shareId) {
        Event2 event = new Event2("share-started", sessionId);
        event.eventData.sharingId = shareId;
        return event;
    }
}
