package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Recorder that ignores every call. It never accepts frames, never reports active, and returns
 * null from updateState.
 */
class NoOpRecorder extends NativeBridge {

    NoOpRecorder() {}

    @Override
    void start(int w, int h, String stateDir, int frames) {}

    @Override
    boolean addFrameData(byte[] object, String identifier, int frame) { return false; }

    @Override
    boolean addPixels(byte[] pixels, String cacheIdentifier, int keyFrameFrequency, boolean flipY) {
        return false;
    }

    @Override
    void setFrameScore(int frameNumber, int score) {}

    @Override
    void stop() {}

    @Override
    boolean isActive() {
        return false;
    }

    @Override
    void clear() {}

    @Override
    void pause() {}

    @Override
    void finish() {}

    @Override
    @Nullable
    byte[] updateState(byte[] state) { return null; }

    @Override
    void resume() {}

    @Override
    void reset() {}

    @Override
    void setSkipFrames(boolean skipFrames) {}

    @Override
    void setRatio(double initialRatio, String ratioType) {}

    @Override
    void addFrameInfo(Object frameInfo, String identifier) {}

    @Override
    void writeObject(byte[] object) {}

    @Override
    void writeBytes(byte[] object, int len) {}

    @Override
    int[] getDimensions() {
        // A fresh {0, 0} array on every call.
        return new int[2];
    }

    @Override
    void setFactor(double stuff) {}

}
