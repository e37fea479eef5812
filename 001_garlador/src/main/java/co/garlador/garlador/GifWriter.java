package co.garlador.garlador;

/**
 * GifWriter interfaces with the native GIF writer.
 * It is initialized with the size and path of the GIF, after which frames can be passed on
 * and the result persisted.
 */

class GifWriter {

    /**
     * The color table used by new GifWriter instances.
     */
    static volatile GifColorTable defaultColorTable = GifColorTable.DYNAMIC;

    /**
     * Copied from defaultColorTable at construction, so changing the default later does not affect
     * encoders that already exist.
     */
    final GifColorTable colorTable;

    GifWriter(int width, int height, String path) {
        colorTable = defaultColorTable;
        JNI.initializeGif(width, height, path, colorTable.libValue);
    }

    /**
     * Pass a single frame to the native GIF writer.
     * @param frame The frame's bytes.
     */
    public void analyzeFrame(byte[] frame) {
        // Hands the frame only to the native analysis call (the palette pass); addFrame is the
        // one that adds a frame.
        JNI.analyzeGifFrame(frame);
    }

    /**
     * Adds a single frame to the GIF, with custom time before displaying the next frame.
     *
     * @param frame        The frame's bytes.
     * @param frameTimeMs  The time before the next frame is displayed.
     */
    public void addFrame(byte[] frame, int frameTimeMs) {
        JNI.addGifFrame(frame, frameTimeMs);
    }

    /**
     * Persists the GIF.
     *
     * @return The result reported by the native writer.
     */
    public boolean finish() {
        // Each call persists the GIF through the native writer; it is not a read-only status
        // check.
        return JNI.persistGif();
    }
}
