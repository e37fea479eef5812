/*
 * Base for on-disk buffers. Loading the class loads the buffer native library, the constructor
 * creates the storage directory when it is absent, and a temp directory is derived from it for
 * subclasses.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.List;

abstract class Buffer {
    protected final File directory;
    protected final File tempDirectory;

    static {
        System.loadLibrary("buffer");
    }

    Buffer(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        this.directory = directory;
        this.tempDirectory = Utils.getTempDirectory(directory);
    }

    native void native_push(byte[] bytes, String fileExtension);
    public abstract List<File> getFiles();
}
