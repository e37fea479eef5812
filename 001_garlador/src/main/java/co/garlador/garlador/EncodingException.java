package co.garlador.garlador;

/**
 * Thrown by a MediaEncoder when a recording's frames cannot be turned into a media file.
 */
final class EncodingException extends Exception {

    EncodingException(String message) {
        super(message);
    }

    EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
