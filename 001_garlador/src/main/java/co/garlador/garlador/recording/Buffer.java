/*
 * Loads the native "buffer" library and gives subclasses a directory, created if absent, plus the
 * cache directory that Caches.cacheFor derives from it, whose path native_push receives.
 */
package co.garlador.garlador.recording;

import java.io.File;

import co.garlador.garlador.util.Caches;

/**
 * Base class for buffers kept in a directory.
 */
abstract class Buffer {

    static {
        System.loadLibrary("buffer");
    }

    protected final File directory;
    protected final File cacheDir;

    native void native_push(byte[] data, String cacheDir);

    Buffer(File directory) {
        if ( ! directory.exists()) {
            directory.mkdirs();
        }
        this.directory = directory;
        this.cacheDir = Caches.cacheFor(directory);
    }

}
