/*
 * Lists and thins out numbered frame files in the directory held by the FrameStore base.
 * listFrames returns the files sorted by the integer value of their names and leaves out the file
 * named -1. deleteFrames removes one frame in every frameSkips and reports how many files it
 * actually deleted.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class FrameDirectory extends FrameStore {

    public FrameDirectory(File file) {
        super(file);
    }

    public static FrameDirectory create(File file) {
        return new FrameDirectory(file);
    }

    @Override List<File> listFrames() {
        File[] frames = framesDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The preview's overlaid last frame "-1" sits beside the frames but is none of them.
                return !name.equals("-1");
            }
        });
        // listFiles returns null when the path is not a readable directory, so the caller gets an
        // empty list instead.
        if(frames == null) {
            DebugLogger.logVerbose("Could not get frames from invalid directory: %s",
                    framesDirectory.toString());
            return new ArrayList<>();
        }

        // FrameNameComparator parses each name as an int, so any other file name here would make
        // the sort throw NumberFormatException.
        Arrays.sort(frames, new FrameNameComparator(this));
        return Arrays.asList(frames);
    }

    public int deleteFrames(int frameCount, int frameSkips) {
        // For example, deleteFrames(10, 4) starts at index 2; since 10 % 4 is not 0, lastFrame
        // stays 10, and it tries frames 2, 6 and 10. frameSkips must be positive, because the
        // modulo below divides by it.
        int frameIndex = frameSkips /2;
        int deleted = 0;
        int lastFrame = frameCount % frameSkips == 0 ? frameCount - 1 : frameCount;
        while(frameIndex <= lastFrame) {
            File frame = new File(this.framesDirectory, String.format(Locale.ENGLISH, "%d", frameIndex));
            if(frame.delete()) deleted++;
            frameIndex += frameSkips;
        }
        return deleted;
    }
}
