/*
 * Captures OpenGL ES frames through native code on one background handler thread.
 * initializeRenderThread reads the calling thread's current EGL context. It then posts work that
 * creates a context sharing it and makes that context current on the handler thread. capture
 * prepares once by asking native code for the size and allocating a reusable Frame, then reads
 * pixels into it and hands it to the callback.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.view.View;

final class UnityScreenCapture extends ScreenCapture {
    private final Handler handler;
    /**
     * Allocated by prepare and reused for every capture; its byte array is offered to native code
     * as the destination.
     */
    private Frame frame;

    public UnityScreenCapture() {
        handler = Utils.createHandler("UnityScreenCapture");
        native_setRenderThreadInitMethod();
    }

    /**
     * Creates a context shared with the current render thread's context on the background thread.
     */
    @Keep
    public void initializeRenderThread(){
        Logger.log("Initializing screen capture from render thread");
        // eglGetCurrentContext and eglGetCurrentDisplay return what is bound to the calling
        // thread, so both must be read here, before the work is posted.
        EGLContext glContext = EGL14.eglGetCurrentContext();
        EGLDisplay glDisplay = EGL14.eglGetCurrentDisplay();
        // Get the OpenGL version
        int[] majorGlVersion = new int[1];
        // Only the major version is written, for example 3 for an ES 3 context, and the new
        // context asks for that same version.
        EGL14.eglQueryContext(glDisplay, glContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, majorGlVersion, 0);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Create a display
                EGLDisplay unityDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] vers = new int[2];
                // vers[0] receives the EGL major version and vers[1] the minor version.
                EGL14.eglInitialize(unityDisplay, vers, 0, vers, 1);
                // Define the properties of the new surface
                int[] attribList = {
                        EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                        EGL14.EGL_LEVEL, 0,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                };
                // Create the surface config
                EGLConfig[] configs = new EGLConfig[1];
                int[] num_config = new int[1];
                EGL14.eglChooseConfig(unityDisplay, attribList, 0, configs, 0, configs.length, num_config, 0);
                EGLConfig config = configs[0];

                // Create the surface
                int[] surfaceAttributes = {
                        EGL14.EGL_WIDTH, 1,
                        EGL14.EGL_HEIGHT, 1,
                        EGL14.EGL_NONE
                };
                // A 1×1 pbuffer is enough for eglMakeCurrent to bind the context; nothing is drawn
                // to it here. Only one config is requested, and configs[0] is the one used.
                EGLSurface surface = EGL14.eglCreatePbufferSurface(unityDisplay, config, surfaceAttributes, 0);
                // Create the context
                int[] contextAttribs = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, majorGlVersion[0],
                        EGL14.EGL_NONE
                };
                // Passing glContext as the share context lets this context use the textures and
                // buffers of the thread that called initializeRenderThread.
                EGLContext unityContext = EGL14.eglCreateContext(unityDisplay, config, glContext, contextAttribs, 0);
                // Bind the new context and surface
                EGL14.eglMakeCurrent(unityDisplay, surface, surface, unityContext);
                native_initBackgroundCaptureThread();
            }
        });
    }


    native void native_setRenderThreadInitMethod();

    native void native_initBackgroundCaptureThread();

    @Override
    void post(Runnable captureTask) {
        handler.post(captureTask);
    }

    @Override
    void cancel() {
        // Drops every pending task on the handler, including capture tasks that have not run yet.
        handler.removeCallbacksAndMessages(null);
    }

    native byte[] native_readFrame(byte[] dest);
    native int[] native_getSize();

    @Override
    public void capture(View view, @Nullable Rect cropRect, FrameCallback frameCallback) {
        long startTime = System.nanoTime();
        super.capture(view, cropRect, frameCallback);
        // Read the current frame through native code.
        byte[] dest = native_readFrame(frame.getBytes());
        if (dest.length == 0) {
            Logger.log("Failed to get bytes from native frame capture");
            return;
        }
        Logger.logTiming("unityReadFrame", startTime);
        frame.setBytes(dest);
        frameCallback.onFrame(frame);
        // Both timings start from startTime, so unityCapture covers the read plus the callback.
        Logger.logTiming("unityCapture", startTime);
    }

    @Override
    protected void prepare(View view) {
        // size[0] is the width and size[1] the height, the order setSize takes them in.
        int[] size = native_getSize();
        frame = new Frame(size[0], size[1]);
        setSize(size[0], size[1]);
    }
}
