/*
 * Frame encoder that saves raw pixel arrays through native JNI calls and decodes frame files with
 * BitmapFactory.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class NativeFrameEncoder extends FrameEncoder {
    /**
     * Overriding this form makes it call saveFrame directly instead of forwarding with flip false.
     */
    @Override
    boolean encode(byte[] pixels, @NonNull String directory, int frameNumber) {
        // An empty pixel array returns false without calling into native code.
        if (pixels.length == 0) {
            return false;
        }

        return JNI.saveFrame(pixels, directory, frameNumber);
    }

    @Override
    boolean encode(byte[] pixels, @NonNull String directory, int frameNumber, boolean flipVertically) {
        if (pixels.length == 0) {
            return false;
        }

        return JNI.saveFrameFlip(pixels, directory, frameNumber, flipVertically);
    }

    @Override
    @Nullable Bitmap decode(String path, BitmapFactory.Options options) {
        // Returns null when the file cannot be decoded, and GifRecorder treats that as a skipped
        // frame.
        return BitmapFactory.decodeFile(path, options);
    }
}
