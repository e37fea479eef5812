package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Frame files sit in framesDirectory, named by their frame number. A bound of -1 means unset.
 */
class FrameFileRange extends FrameStore {

    private int windowStart = -1;
    private int windowEnd = -1;
    private int fallbackStart = -1;
    private int fallbackEnd = -1;

    public FrameFileRange(File directory) {
        super(directory);
    }

    public static FrameFileRange create(File directory) {
        return new FrameFileRange(directory);
    }

    public void setWindow(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public void setFallback(int fallbackStart, int fallbackEnd) {
        this.fallbackStart = fallbackStart;
        this.fallbackEnd = fallbackEnd;
    }

    @Override
    public List<File> listFrames() {
        int start = windowStart;
        int end = windowEnd;
        // While no window is set, the fallback range is listed instead.
        if (isUnbounded()) {
            start = fallbackStart;
            end = fallbackEnd;
        }

        final List<File> frames = new ArrayList<>();

        // Both bounds are inclusive, e.g. 3 to 5 lists files 3, 4 and 5; an unset range (-1 to
        // -1) lists none.
        for (int i = Math.max(start, 0); i <= end; ++i) {
            frames.add(new File(framesDirectory, Integer.toString(i)));
        }

        return frames;
    }

    private boolean isUnbounded() {
        return windowEnd == -1 && windowStart == -1;
    }

    public void deleteFrame(int frameNumber) {
        final String frameName = Integer.toString(frameNumber);
        // The boolean result of delete is ignored, so deleting a missing frame has no effect.
        new File(framesDirectory, frameName).delete();
    }
}
