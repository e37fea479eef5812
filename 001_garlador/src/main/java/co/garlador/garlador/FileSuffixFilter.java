/*
 * Filename filter that accepts a name exactly when it ends with the given suffix. The stored
 * SharingManager plays no part in the check.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.FilenameFilter;

class FileSuffixFilter implements FilenameFilter {
    final SharingManager manager;
    final String suffix;

    FileSuffixFilter(SharingManager manager, String suffix) {
        this.manager = manager;
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(this.suffix);
    }
}
