package co.garlador.garlador;

/**
 * This is an event, not a throwable: an Event2 of type "rendered-preview" tied to a session
 * id.
 */
class RenderedPreviewException extends Event2 {

    private RenderedPreviewException(String sessionId) {
        super("rendered-preview", sessionId);
    }

    public static RenderedPreviewException create(String sessionId) {
        return new RenderedPreviewException(sessionId);
    }
}
