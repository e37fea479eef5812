package co.garlador.garlador;

/**
 * Used by {@link SessionController} to get a new session ID on session start,
 * and reset the session ID on session end.
 */
interface SessionIdSource {
    String getSessionId();
    /**
     * Called on backgrounding; the next getSessionId call belongs to the next session.
     */
    void resetSession();
}
