package co.garlador.garlador;

/**
 * Thrown when a view or the native capture is not ready to be captured yet; preparation is tried
 * again on the next capture.
 */
final class CaptureException extends Exception {

    CaptureException(String message) {
        super(message);
    }
}
