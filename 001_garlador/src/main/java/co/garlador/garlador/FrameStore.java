/*
 * Prepares a recording directory and writes frames into its frames subdirectory through the frame
 * encoder supplied by the dependency manager; subclasses decide how the stored frames are listed.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.List;

/**
 * A directory holding the frames of a recording.
 */
abstract class FrameStore {
    protected final File directory;
    protected final File framesDirectory;
    private final FrameEncoder encoder;

    FrameStore(File directory) {
        // A failed mkdirs is only logged: construction continues, and later frame writes into the
        // directory may fail.
        if (!directory.exists()) {
            boolean created = directory.mkdirs();
            if (!created) {
                DebugLogger.logThrowable(new RuntimeException("Unable to create recording directory. This recording won't be able to be converted into a GIF"));
            }
        }
        this.directory = directory;
        this.framesDirectory = CoreUtils.getFramesDirectory(directory);
        this.encoder = DependencyManager.getInstance().getFrameEncoder();
    }

    /**
     * @return The frames inside the output directory
     */
    abstract List<File> listFrames();

    void addFrame(Frame frame, int positionInSequence) {
        // The encoder's result is not returned to the caller; positionInSequence is passed to it
        // as the frame number.
        encoder.encode(frame.getPixels(), framesDirectory.getAbsolutePath(), positionInSequence);
    }
}
