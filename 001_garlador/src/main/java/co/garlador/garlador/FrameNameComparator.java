/*
 * Orders frame files by the integer value of their names, so frame 2 sorts before frame 10, unlike
 * with a string sort. Every name must parse as an int.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.Comparator;

class FrameNameComparator implements Comparator {
    final FrameDirectory frameDirectory;
    FrameNameComparator(FrameDirectory frameDirectory) {
        this.frameDirectory = frameDirectory;
    }

    public int compareFiles(File f, File g) {
        return frameNumber(f) - frameNumber(g);
    }

    private int frameNumber(File f) {
        return Integer.parseInt(f.getName());
    }

    @Override public int compare(Object f, Object g) {
        return compareFiles((File) f, (File) g);
    }
}
