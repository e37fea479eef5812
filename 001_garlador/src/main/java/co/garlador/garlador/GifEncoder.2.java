package co.garlador.garlador;

/**
 * GifEncoder interfaces with the native GIF writer.
 * It is initialized with the size and path of the GIF, after which frames can be passed on
 * and the result persisted.
 */

class GifEncoder {

    /**
     * The color table used by new GifEncoder instances.
     */
    static volatile GifColorTable defaultColorTable = GifColorTable.DYNAMIC;

    /**
     * Copied from defaultColorTable at construction, so changing the default later does not affect
     * encoders that already exist.
     */
    final GifColorTable colorTable;

    GifEncoder(int width, int height, String path) {
        colorTable = defaultColorTable;
        JNI.initializeGif(width, height, path, colorTable.libValue);
    }

    /**
     * Pass a single frame to the native GIF writer.
     * @param frame The frame's bytes.
     */
    public void writeBytes(byte[] frame) {
        // Hands the frame only to the native analysis call; the overload with a frame time is the
        // one that adds a frame.
        JNI.analyzeGifFrame(frame);
    }

    /**
     * Adds a single frame to the GIF, with custom time before displaying the next frame.
     *
     * @param frame        The frame's bytes.
     * @param frameTimeMs  The time before the next frame is displayed.
     */
    public void writeBytes(byte[] frame, int frameTimeMs) {
        JNI.addGifFrame(frame, frameTimeMs);
    }

    /**
     * Persists the GIF.
     *
     * @return The result reported by the native writer.
     */
    public boolean isReady() {
        // Each call persists the GIF through the native writer; it is not a read-only status
        // check.
        return JNI.persistGif();
    }
}
