/*
 * Passes each call and its arguments unchanged to the matching static native method on JNI, and
 * returns that method's result. NoopNativeBridge overrides every method here with a no-op, false,
 * null or a {0, 0} array. A method added here therefore needs a matching override there, or the
 * no-op bridge would still reach native code.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Forwards each JNI wrapper to its native method in the loaded garlador library.
 */
class NativeBridge {

    /**
     * The colour table arrives as an int, the form GifWriter passes as GifColorTable.libValue.
     */
    void initializeGif(int w, int h, String path, int colorTable) {
        JNI.native_initializeGif(w, h, path, colorTable);
    }

    void analyzeGifFrame(byte[] data) {
        JNI.native_analyzeGifFrame(data);
    }

    void addGifFrame(byte[] data, int frameTimeMs) {
        JNI.native_addGifFrame(data, frameTimeMs);
    }

    boolean persistGif() {
        return JNI.native_persistGif();
    }

    /**
     * The result reports whether native code saved the frame; the no-op bridge always gives false.
     */
    boolean saveFrame(byte[] data, String directory, int frameNumber) {
        return JNI.native_saveFrame(data, directory, frameNumber);
    }

    boolean saveFrameFlip(byte[] data, String directory, int frameNumber, boolean flipVertically) {
        return JNI.native_saveFrameFlip(data, directory, frameNumber, flipVertically);
    }

    void signalCaptureSemaphore() {
        JNI.native_signalCaptureSemaphore();
    }

    void setRenderThreadInitMethod(Object manager, String method) {
        JNI.native_setRenderThreadInitMethod(manager, method);
    }

    void initBackgroundCaptureThread() {
        JNI.native_initBackgroundCaptureThread();
    }

    void resetCaptureBuffers() {
        JNI.native_resetCaptureBuffers();
    }

    void initializeScreenCapture(double scale) {
        JNI.native_initializeScreenCapture(scale);
    }

    void setUnscaledDimensions(int width, int height) {
        JNI.native_setUnscaledDimensions(width, height);
    }

    /**
     * Nullable because NoopNativeBridge returns null here, so callers must handle a missing frame.
     */
    @Nullable
    byte[] readFrame(byte[] data) {
        return JNI.native_readFrame(data);
    }

    /**
     * Returns the native array; the no-op bridge returns a new {0, 0} array instead.
     */
    int[] getSize() {
        return JNI.native_getSize();
    }

    void initCapture(double scale, String backend) {
        JNI.native_initCapture(scale, backend);
    }

    void initRenderThread() {
        JNI.native_initRenderThread();
    }

    void notifyRenderComplete() {
        JNI.native_notifyRenderComplete();
    }

    void setDebugLogger() {
        JNI.native_setDebugLogger();
    }

    void setDebug(boolean debug) {
        JNI.native_setDebug(debug);
    }
}
