package co.garlador.garlador;

/**
 * An AnalyticsEvent of type "rendered-preview" tied to a session id.
 */
class RenderedPreviewEvent extends AnalyticsEvent {

    private RenderedPreviewEvent(String sessionId) {
        super("rendered-preview", sessionId);
    }

    public static RenderedPreviewEvent create(String sessionId) {
        return new RenderedPreviewEvent(sessionId);
    }
}
