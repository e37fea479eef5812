package co.garlador.garlador;

/**
 * The session-ended event is triggered when the user puts the app in background
 * to signal that the user session was closed.
 * This event type is followed by a {@code session-started} event on the next
 * interaction.
 */
class SessionEndedEvent extends AnalyticsEvent {
    private SessionEndedEvent(String sessionId) {
        super("session-ended", sessionId);
    }

    /**
     * Emits "session-ended" for the given id; a session-started event for a new id follows on the
     * next session.
     */
    public static SessionEndedEvent forSession(String sessionId) {
        return new SessionEndedEvent(sessionId);
    }
}
