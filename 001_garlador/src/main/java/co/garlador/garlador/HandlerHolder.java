package co.garlador.garlador;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds a shared reference to a {@link Handler}.
 */
interface HandlerHolder {
    /**
     * Interface fields are implicitly static, so every implementer shares this single reference.
     * It starts as null.
     */
    AtomicReference<Handler> handleRef = new AtomicReference<>(null);
}
