/*
 * Supplies the EGL and shader settings a TextureRenderer needs to draw one 2D texture onto a
 * window Surface: an 8-bit RGB, ES 2 renderable, recordable config, a window surface made with no
 * extra attributes, and a shader pair that passes position and texture coordinate through and
 * samples the texture per fragment.
 */
package co.garlador.garlador;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.support.annotation.RequiresApi;
import android.view.Surface;

@RequiresApi(18)
class EglTextureSurface extends TextureRenderer {

    EglTextureSurface(Surface window) {
        super(window);
    }

    @Override
    int[] getEglConfigAttributes() {
        // Attributes are key/value pairs closed by EGL_NONE; EGL_RECORDABLE_ANDROID asks for a
        // config whose surfaces can feed a video encoder.
        return new int[]{
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
    }

    @Override
    void createWindowSurface(EGLConfig config) {
        int[] surfaceAttribs = { EGL14.EGL_NONE };
        setEglSurface(EGL14.eglCreateWindowSurface(getEglDisplay(), config, getSurface(),
                surfaceAttribs, 0));
        checkEglError("eglCreateWindowSurface");
    }

    @Override
    String getVertexShaderSource() {
        return "attribute vec4 vPosition;" +
        "attribute vec2 aTexCoordinate;" +
        "varying vec2 vTexCoordinate;" +
        "void main() {" +
        "  gl_Position = vPosition;" +
        "  vTexCoordinate = aTexCoordinate;" +
        "}";
    }

    @Override
    String getFragmentShaderSource() {
        // Default float precision is mediump, but the texture coordinate varying is declared highp
        // so sampling positions keep full precision.
        return
        "precision mediump float;" +
        "varying highp vec2 vTexCoordinate;" +
        "uniform sampler2D uTexture;" +
        "void main() {" +
        "  gl_FragColor = texture2D(uTexture, vTexCoordinate);" +
        "}";
    }

    @Override
    int getTextureCount() {
        return 1;
    }

    @Override
    int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

}
