package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Stands in for NativeBridge when the native library fails to load. It ignores every call, never
 * saves a frame, never persists, and returns null from readFrame.
 */
class NoopNativeBridge extends NativeBridge {

    NoopNativeBridge() {}

    @Override
    void initializeGif(int w, int h, String stateDir, int frames) {}

    @Override
    boolean saveFrame(byte[] object, String identifier, int frame) { return false; }

    @Override
    boolean saveFrameFlip(byte[] pixels, String cacheIdentifier, int keyFrameFrequency, boolean flipY) {
        return false;
    }

    @Override
    void setUnscaledDimensions(int frameNumber, int score) {}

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
    byte[] readFrame(byte[] state) { return null; }

    @Override
    void notifyRenderComplete() {}

    @Override
    void setDebugLogger() {}

    @Override
    void setDebug(boolean skipFrames) {}

    @Override
    void initCapture(double initialRatio, String ratioType) {}

    @Override
    void setRenderThreadInitMethod(Object frameInfo, String identifier) {}

    @Override
    void analyzeGifFrame(byte[] object) {}

    @Override
    void addGifFrame(byte[] object, int len) {}

    @Override
    int[] getSize() {
        // A fresh {0, 0} array on every call.
        return new int[2];
    }

    @Override
    void initializeScreenCapture(double stuff) {}

}
