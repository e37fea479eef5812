package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * How frames are captured: by drawing a View, or by reading the OpenGL ES 2 or 3 frame buffer.
 */
@Keep
public enum Garlador$CaptureMethod {
    VIEW, OPENGLES2, OPENGLES3
}
