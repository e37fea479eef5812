/*
 * Captures frames from an OpenGL renderer through the JNI bridge. The constructor configures
 * native capture and registers initializeRenderThread, which the native side calls on its render
 * thread; that method reads the current EGL context and client version and posts them to the
 * recording manager's handler. onPrepare builds the Frame buffer from the native size, and
 * prepareCapture then refills that buffer with natively read bytes and returns it. onStart and
 * onStop signal or reset the native side.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;

/**
 * Captures screen contents from OpenGL through native code.
 */
@RequiresApi(18)
final class OpenGLScreenCapture extends ViewCapturer {
    private boolean captureEnabled = true;
    private Frame frameBuffer;

    public OpenGLScreenCapture(int glesVersion, final double maximumDownscale) {
        // Only 3 selects "OpenGLES3"; any other value, such as 2 or 0, selects "OpenGLES2".
        JNI.initCapture(maximumDownscale, glesVersion == 3 ? "OpenGLES3" : "OpenGLES2");

        // The native side calls initializeRenderThread on its render thread:
        JNI.setRenderThreadInitMethod(this, "initializeRenderThread");
    }

    /**
     * Called from the native thread to initialize EGL capture support.
     */
    @Keep
    public void initializeRenderThread() {
        // Initialize capture for this thread:
        DebugLogger.logDebug("Initializing screen capture from render thread");
        EGLContext glContext = EGL14.eglGetCurrentContext();
        EGLDisplay glDisplay = EGL14.eglGetCurrentDisplay();

        final int[] glClientVersion = new int[1];
        // eglQueryContext writes the client version into element 0 of this one-element array.
        EGL14.eglQueryContext(glDisplay, glContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, glClientVersion, 0);

        DependencyManager.getInstance().getRecordingManager().postToHandler(new EglSetupTask(
                this, glClientVersion, glContext
        ));
    }

    @Override
    @Nullable
    public Frame prepareCapture(final View view, @Nullable final Rect cropRect) {
        final long startTime = System.nanoTime();

        super.prepareCapture(view, cropRect);
        // frameBuffer is assigned only in onPrepare, so these calls return null until the native
        // size has been non-zero.
        if (frameBuffer == null) {
            return null;
        }

        if (!captureEnabled) {
            return null;
        }

        // Capture bytes
        byte[] capturedBytes;
        try {
            // The frame's current pixel array goes to the native read, and the bytes it returns
            // replace those pixels below.
            capturedBytes = JNI.readFrame(frameBuffer.getPixels());
        } catch (ArrayIndexOutOfBoundsException e) {
            // Stop capturing for good once the native read has failed this way
            DebugLogger.logThrowable(e);
            // Nothing in this class sets captureEnabled back to true, so every later call returns
            // null.
            captureEnabled = false;
            return null;
        }

        if (capturedBytes == null) {
            DebugLogger.logDebug("Failed to get bytes from native frame capture");
            return null;
        }
        if (capturedBytes.length == 0) {
            DebugLogger.logDebug("Got zero bytes from native frame capture");
            return null;
        }

        DebugLogger.recordTiming("unityReadFrame", startTime);

        frameBuffer.setPixels(capturedBytes);
        // Both timings start from the same startTime, so "unityCapture" includes the read time.
        DebugLogger.recordTiming("unityCapture", startTime);

        return frameBuffer;
    }

    @Override
    protected void onPrepare(View view) throws CaptureException {
        int[] bufferSize = JNI.getSize();
        // A zero width or height means the native size is not ready yet; the exception leaves any
        // earlier frameBuffer in place.
        if (bufferSize[0] == 0 || bufferSize[1] == 0) {
            throw new CaptureException("Native size not ready yet");
        }
        frameBuffer = new Frame(bufferSize[0], bufferSize[1]);
        setSize(this.frameBuffer.getWidth(), this.frameBuffer.getHeight());
    }

    @Override
    void onStart() {
        // The semaphore is signalled only once preparation has succeeded.
        if (this.isPrepared()) {
            JNI.signalCaptureSemaphore();
        }
    }

    @Override
    void onStop() {
        DebugLogger.logDebug("Resetting capture buffers");
        JNI.resetCaptureBuffers();
    }

}
