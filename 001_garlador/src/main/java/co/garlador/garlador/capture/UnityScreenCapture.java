/*
 * Reads frames rendered in the EGL context that is current on the constructing thread. The
 * constructor starts a handler thread and posts the creation there of a second context that shares
 * with that one. prepareView, run once through the base class, fetches the native size, builds one
 * reusable Frame and reports the size. Each prepareCapture may call glFinish on the caller's
 * thread, then posts a readback that refills the Frame and hands it to the callback on the handler
 * thread.
 */
package co.garlador.garlador.capture;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.view.View;

import co.garlador.garlador.frame.Frame;
import co.garlador.garlador.util.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class UnityScreenCapture extends ScreenCapture {

    static {
        System.loadLibrary("recording");
    }

    // GPU renderers on which glFinish() is called before the framebuffer is read back.
    private static final Set<String> NEEDS_FINISH_GPUS = new HashSet<>(Arrays.asList(
            "Adreno (TM) 530"
    ));

    private boolean needsFinish;

    private Frame frame;
    private final HandlerThread renderThread;
    private final Handler handler;

    public UnityScreenCapture() {
        renderThread = new HandlerThread("UnityScreenCapture");
        renderThread.start();
        handler = new Handler(renderThread.getLooper());

        // Create a context on the handler thread that shares with the current (Unity's) context.
        final EGLContext eglContext = EGL14.eglGetCurrentContext();
        // These are read here, before posting, because the current EGL context is per-thread. On
        // the handler thread eglGetCurrentContext would not return the caller's context, and
        // version[0] carries the client version over so the new context matches it.
        final EGLDisplay eglDisplay = EGL14.eglGetCurrentDisplay();
        final int[] version = new int[1];
        EGL14.eglQueryContext(eglDisplay, eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, version, 0);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Display 0 is the default display, and eglInitialize writes the major version to
                // index 0 and the minor version to index 1.
                final EGLDisplay eglDisplay = EGL14.eglGetDisplay(0);
                final int[] eglVersion = new int[2];
                EGL14.eglInitialize(eglDisplay, eglVersion, 0, eglVersion, 1);
                final int configAttribs[] = new int[]{
                        EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                        EGL14.EGL_LEVEL, 0,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                };
                final EGLConfig configs[] = new EGLConfig[1];
                EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, new int[1], 0);
                final EGLConfig config = configs[0];
                final int surfaceAttribs[] = new int[]{
                        EGL14.EGL_WIDTH, 1,
                        EGL14.EGL_HEIGHT, 1,
                        EGL14.EGL_NONE
                };
                // A 1x1 off-screen pbuffer gives eglMakeCurrent a surface, used as both the draw
                // and read surface.
                EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, config, surfaceAttribs, 0);
                final int contextAttribs[] = new int[]{
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, version[0],
                        EGL14.EGL_NONE
                };
                // Passing eglContext as the share context lets the new context see that context's
                // shared objects. It stays current on this looper thread, where every later posted
                // readback runs.
                EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, EGL14.eglCreateContext(eglDisplay, config, eglContext, contextAttribs, 0));
            }
        });
    }

    /**
     * glGetString needs a current GL context on the calling thread. It runs through prepareView on
     * the thread calling prepareCapture, and a renderer not in the set gives false.
     */
    private boolean isGpuNeedingFinish() {
        final String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        return NEEDS_FINISH_GPUS.contains(renderer);
    }

    native int[] native_getSize();
    native byte[] native_readFrame(byte[] target);

    @Override
    public void prepareCapture(View view, @Nullable Rect cropRect, final FrameCallback frameCallback) {
        super.prepareCapture(view, cropRect, frameCallback);
        if (needsFinish) {
            // Wait for Unity's rendering to finish before the framebuffer is read
            GLES20.glFinish();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final long start = System.nanoTime();
                // The previous byte array is handed to native code and its return replaces it.
                // Every capture therefore passes the same Frame instance to the callback, refilled
                // each time, and the logged duration includes the callback.
                frame.setData(native_readFrame(frame.getData()));
                frameCallback.onFrame(frame);
                Logger.logDuration("unityCapture", start);
            }
        });
    }

    @Override
    protected void prepareView(View view) {
        // Index 0 is used as the width and index 1 as the height, both for the Frame and for
        // setSize.
        final int[] size = native_getSize();
        needsFinish = isGpuNeedingFinish();
        frame = new Frame(size[0], size[1]);
        setSize(size[0], size[1]);
    }

}
