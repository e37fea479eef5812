/*
 * Keeps frames in a fixed ring of numbered files in the frames directory. Each write goes to the
 * next slot and overwrites the oldest once the ring is full, and listing returns the live slots
 * oldest first.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class RotatingFileQueue extends FrameStore {
    int capacity;
    int writeCount;

    public RotatingFileQueue(File dir, int capacity) {
        super(dir);
        this.capacity = capacity;
        this.writeCount = 0;
    }

    public static RotatingFileQueue create(File dir) {
        return new RotatingFileQueue(dir, 0);
    }

    @Override
    public void addFrame(Frame frame, int ignored) {
        // The caller's index is ignored. Writes go to slots 0, 1, 2, 0, 1… for capacity 3, so the
        // fourth write replaces the first.
        super.addFrame(frame, writeCount++ % capacity);
    }

    @Override
    List<File> listFrames() {
        List<File> result = new ArrayList<>();

        if (writeCount <= capacity) {
            for (int i = 0; i < writeCount; i++) {
                result.add(fileAt(i % capacity));
            }
        } else {
            // Once the ring has wrapped, the next slot to be written holds the oldest frame.
            // Example: capacity 3 and writeCount 5 list slots 2, 0, 1, which hold writes 2, 3 and
            // 4.
            int seek = writeCount % capacity;
            int num = capacity;
            while (num > 0) {
                result.add(fileAt(seek));
                seek = (seek + 1) % capacity;
                num -= 1;
            }
        }
        return result;
    }

    private File fileAt(int offset) {
        return new File(framesDirectory, Integer.toString(offset));
    }
}
