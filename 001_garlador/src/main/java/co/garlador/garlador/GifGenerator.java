/*
 * Java front for the gifgenerator native library, which loads with the class. initialize,
 * captureFrame and persist each forward straight to a native method, and persist reports success
 * as a boolean.
 */
package co.garlador.garlador;

class GifGenerator {
    static {
        System.loadLibrary("gifgenerator");
    }

    private native void native_captureFrame(byte[] src, int srcLength, int frameNumber);
    private native void native_initializeGifRecording(int width, int height, int quality, int playbackFrameRate, int maxFrames);
    private native boolean native_persistGif(String filename);

    public void initialize(int quality, int width, int height, int playbackFrameRate, int maxFrames) {
        // The argument order differs: quality comes first here but third in the native call.
        native_initializeGifRecording(width, height, quality, playbackFrameRate, maxFrames);
    }

    public void captureFrame(byte[] src, int srcLength, int frameNumber) {
        native_captureFrame(src, srcLength, frameNumber);
    }

    public boolean persist(String filename) {
        return native_persistGif(filename);
    }
}
