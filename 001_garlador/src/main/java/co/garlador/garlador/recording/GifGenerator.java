/*
 * Java front to the native "gifgenerator" library: startRecording sets up native recording state,
 * addFrame passes RGBA bytes with their dimensions, and save writes to a path.
 */
package co.garlador.garlador.recording;

import co.garlador.garlador.GifEncoder;

public class GifGenerator {
    static {
        System.loadLibrary("gifgenerator");
    }

    private GifEncoder encoder;

    public GifGenerator() {
        encoder = new GifEncoder();
    }

    private native void native_initializeGifRecording(int maxFrames, char lastFrameDelay, int frameRate);
    private native void native_captureFrame(byte[] rgba, int width, int height);
    private native void native_persistGif(String path);

    public void startRecording(int frameRate, int maxFrames, char lastFrameDelay) {
        // The native call takes its arguments in a different order from this method: maxFrames,
        // lastFrameDelay, then frameRate.
        native_initializeGifRecording(maxFrames, lastFrameDelay, frameRate);
    }

    public void addFrame(byte[] data, int width, int height) {
        native_captureFrame(data, width, height);
    }

    public void save(final String path) {
        native_persistGif(path);
    }
}
