/*
 * Every override is empty or returns a fixed value: void calls return at once, the two
 * frame-saving calls and persistGif return false, and getSize returns a two-element array.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Stands in for NativeBridge when the native library fails to load. It ignores every call, never
 * saves a frame, never persists, and returns null from readFrame.
 */
class NoopNativeBridge extends NativeBridge {

    NoopNativeBridge() {}

    @Override
    void initializeGif(int w, int h, String path, int colorTable) {}

    @Override
    boolean saveFrame(byte[] pixels, String dir, int index) { return false; }

    @Override
    boolean saveFrameFlip(byte[] pixels, String dir, int index, boolean flipY) {
        return false;
    }

    @Override
    void setUnscaledDimensions(int width, int height) {}

    @Override
    void signalCaptureSemaphore() {}

    @Override
    boolean persistGif() {
        return false;
    }

    @Override
    void initBackgroundCaptureThread() {}

    @Override
    void resetCaptureBuffers() {}

    @Override
    void initRenderThread() {}

    @Override
    @Nullable
    byte[] readFrame(byte[] buffer) { return null; }

    @Override
    void notifyRenderComplete() {}

    @Override
    void setDebugLogger() {}

    @Override
    void setDebug(boolean debug) {}

    @Override
    void initCapture(double scale, String backend) {}

    @Override
    void setRenderThreadInitMethod(Object target, String methodName) {}

    @Override
    void analyzeGifFrame(byte[] frame) {}

    @Override
    void addGifFrame(byte[] frame, int frameTimeMs) {}

    @Override
    int[] getSize() {
        // A new int[2] holds {0, 0}, so width and height read from indexes 0 and 1 come out as
        // zero rather than null.
        return new int[2];
    }

    @Override
    void initializeScreenCapture(double scale) {}

}
