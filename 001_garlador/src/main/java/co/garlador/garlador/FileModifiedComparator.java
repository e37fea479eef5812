/*
 * Orders Files by last-modified time. With reverse false, the multiplier -1 puts newer files
 * first; with reverse true, older files come first. Equal times compare as 0.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.Comparator;

final class FileModifiedComparator implements Comparator {

    final boolean reverse;

    FileModifiedComparator(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        File left = (File) lhs;
        File right = (File) rhs;
        int multiplier = reverse ? 1 : -1;
        int c = left.lastModified() > right.lastModified() ? 1 :
                ((left.lastModified() == right.lastModified()) ? 0 : -1);
        return c * multiplier;
    }

}
