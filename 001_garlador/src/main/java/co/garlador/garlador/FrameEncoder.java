/*
 * Base for frame codecs. The convenience overloads all lead to the abstract byte-array encode,
 * with flipVertically defaulting to false, and decode without options passes null options.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.nio.ByteBuffer;

abstract class FrameEncoder {
    boolean encode(@NonNull Bitmap image, @NonNull File output) {
        return encode(image, output, false);
    }

    boolean encode(@NonNull Bitmap image, @NonNull File output, boolean flipVertically) {
        // The buffer is sized as row bytes times height, so it includes any padding in the
        // bitmap's row stride.
        ByteBuffer pixels = ByteBuffer.allocate(image.getRowBytes() * image.getHeight());
        image.copyPixelsToBuffer(pixels);

        // The output file's name must be an integer; it becomes the frame number, and parseInt
        // throws otherwise.
        return this.encode(pixels.array(), output.getParentFile().getAbsolutePath(), Integer.parseInt(output.getName()), flipVertically);
    }

    /**
     * Subclasses may override this three-argument form; if they do not, it forwards to the
     * four-argument form with no flip.
     */
    boolean encode(byte[] pixels, @NonNull String directory, int frameNumber) {
        return encode(pixels, directory, frameNumber, false);
    }

    abstract boolean encode(byte[] pixels, @NonNull String directory, int frameNumber, boolean flipVertically);

    @Nullable Bitmap decode(String path) {
        return decode(path, null);
    }

    @Nullable abstract Bitmap decode(String path, BitmapFactory.Options options);
}
