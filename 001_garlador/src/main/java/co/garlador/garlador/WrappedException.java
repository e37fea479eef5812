/*
 * Unchecked exception wrapping one thrown inside a callback; its message appends the cause's
 * localized message, and the cause keeps the full stack trace.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;

@Keep
class WrappedException extends RuntimeException {
    WrappedException(Throwable cause) {
        super("Got exception while running a callback. See \"Caused by...\" below for the full stacktrace: "
                + cause.getLocalizedMessage(), cause);
    }
}
