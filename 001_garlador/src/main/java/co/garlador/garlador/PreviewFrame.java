package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * One frame of a preview: the frame file and how long it is shown.
 */
@Keep
public class PreviewFrame {
    /** Absolute path of the frame file. */
    @Keep
    public final String path;

    /** How long the frame is shown, in milliseconds. */
    @Keep
    public final int delayMs;

    PreviewFrame(String path, int delayMs) {
        this.path = path;
        this.delayMs = delayMs;
    }
}
