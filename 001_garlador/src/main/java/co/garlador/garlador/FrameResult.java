package co.garlador.garlador;

/**
 * The state after one frame was fed to the MP4 encoder.
 */
enum FrameResult {
    /**
     * The frame was drawn and more frames follow.
     */
    INCOMPLETE,
    /**
     * The last frame was handled and the end of the input stream signalled.
     */
    COMPLETE,
    /**
     * The frame could not be decoded and was skipped.
     */
    ERROR
}
