package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A frame encoder that works on a range of numbered frame files in the media directory.
 */
class RangedFrameEncoder extends FrameEncoder {

    /**
     * -1 marks a bound as unset. Frame files are named by their plain index inside mediaDirectory.
     */
    private int rangeStart = -1, rangeEnd = -1;

    // Range used when no primary range has been set
    private int altRangeStart = -1, altRangeEnd = -1;

    public RangedFrameEncoder(File mediaDirectory) {
        super(mediaDirectory);
    }

    public static RangedFrameEncoder open(File mediaDirectory) {
        return new RangedFrameEncoder(mediaDirectory);
    }

    public void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    public void setAltRange(int start, int end) {
        altRangeStart = start;
        altRangeEnd = end;
    }

    /**
     * @return The list of files to include in the range encoder
     */
    @Override
    public List<File> getOutputFiles() {
        // The primary range is used unless both of its bounds are -1. Bounds are inclusive: 3..5
        // gives the files "3", "4" and "5". A start greater than the end gives an empty list.
        int start = rangeStart, end = rangeEnd;
        if (usesAltRange()) {
            start = altRangeStart;
            end = altRangeEnd;
        }
        List<File> frames = new ArrayList<>();
        for (int i = start; i <= end; ++i) {
            frames.add(new File(mediaDirectory, Integer.toString(i)));
        }
        return frames;
    }

    private boolean usesAltRange() {
        return rangeEnd == -1 && rangeStart == -1;
    }

    /**
     * Delete the frame file with the given index.
     * @param index frame index to delete
     */
    public void deleteFile(int index) {
        String path = Integer.toString(index);
        // The result of delete is ignored, so a missing file is not reported.
        new File(mediaDirectory, path).delete();
    }
}
