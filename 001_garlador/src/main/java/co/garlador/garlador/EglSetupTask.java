/*
 * Sets up EGL on whichever thread runs it: initializes the default display, picks one RGB,
 * ES2-renderable pbuffer config, creates a 1x1 pbuffer surface and a context sharing objects with
 * the given context, makes them current, then starts native background capture. Because
 * eglMakeCurrent binds the context to the calling thread, the native initialization that follows
 * runs with that context current.
 */
package co.garlador.garlador;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

class EglSetupTask implements Runnable {
  final OpenGLScreenCapture capture;
  /**
   * Only element 0 is read, as the EGL client version.
   */
  final int[] contextVersion;
  final EGLContext sharedContext;

  EglSetupTask(OpenGLScreenCapture capture, int[] contextVersion, EGLContext sharedContext) {
    this.capture = capture;
    this.contextVersion = contextVersion;
    this.sharedContext = sharedContext;
  }

  @Override
  public void run() {
    // Setup shared EGL state
    EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int[] majorMinor = new int[2];
    // eglInitialize writes the major version into index 0 and the minor version into index 1 of
    // the same array.
    EGL14.eglInitialize(display, majorMinor, 0, majorMinor, 1);

    int[] configAttribs = {
        EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
        EGL14.EGL_LEVEL, 0,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
        EGL14.EGL_NONE
    };
    EGLConfig[] configs = new EGLConfig[1];
    int[] numConfig = new int[1];
    EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfig, 0);
    EGLConfig config = configs[0];

    int[] surfaceAttribs = {
        EGL14.EGL_WIDTH, 1,
        EGL14.EGL_HEIGHT, 1,
        EGL14.EGL_NONE
    };
    EGLSurface dummySurface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0);

    int[] contextAttribs = {
        EGL14.EGL_CONTEXT_CLIENT_VERSION, contextVersion[0],
        EGL14.EGL_NONE
    };
    // Passing sharedContext lets this context use the textures and buffers of that context.
    EGLContext context =
        EGL14.eglCreateContext(display, config, sharedContext, contextAttribs, 0);

    EGL14.eglMakeCurrent(display, dummySurface, dummySurface, context);

    JNI.initBackgroundCaptureThread();
  }
}
