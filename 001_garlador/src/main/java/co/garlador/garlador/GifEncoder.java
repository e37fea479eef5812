package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Used for creating GIF-files from frames that have been saved to disk.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
class GifEncoder extends MediaEncoder {

    /**
     * Encodes a set of frames into a GIF file.
     *
     * @return The gif file, or null.
     */
    @Override
    @Nullable File encode(@NonNull Context context, @NonNull final RecordingConfig recording, @NonNull List<File> frameSource) {

        final int width = recording.getWidth();
        final int height = recording.getHeight();
        if (!recording.hasLastFrameOverlay()) {
            InstrumentationTracer.annotate("lastFrameOverlay", (String) null);
        }

        // 4 bytes per pixel, e.g. 320x240 gives 307200 bytes. A zero width or height aborts.
        int size = width * height * 4;
        if (size == 0) {
            InstrumentationTracer.logDebug("Got recording without dimensions, not creating GIF");
            InstrumentationTracer.annotate("error", "recording-size-uninitialized");
            return null;
        }
        // Reused for every frame. bitmapToBytes returns this backing array, so each result is
        // overwritten by the next decode.
        ByteBuffer buffer = ByteBuffer.allocate(size);

        BitmapFactory.Options options = createBitmapOptions(width, height);

        // Create destination file
        File outputFile = getFormat().createPublicFile(context, recording.getIdentifier(), recording.getMediaId());
        GifWriter encoder = new GifWriter(width, height, outputFile.getPath());

        if (encoder.colorTable == GifColorTable.DYNAMIC) {
            long gifFirstPassStart = System.nanoTime();

            // analyze first pass
            // Only do analysis for the screengrab frames
            int lastScreengrabFrame = recording.hasLastFrameOverlay() ? frameSource.size() - 1 : frameSource.size();

            // Sparse check, only every third frame is sampled
            for (int i = 0; i < lastScreengrabFrame; i += 3) {
                byte[] analyzeBuffer = decodeFrame(frameSource.get(i), buffer, options);

                if (analyzeBuffer != null) {
                    encoder.writeBytes(analyzeBuffer);
                    InstrumentationTracer.logError("Analyzed frame %d", i);
                }
            }

            long lastFrameAnalyzeStart = System.nanoTime();
            if (recording.hasLastFrameOverlay()) {
                // Do analysis for last frame overlay
                Bitmap bitmap = BitmapFactory.decodeFile(frameSource.get(frameSource.size() - 1).getPath(), options);
                if (bitmap == null) {
                    InstrumentationTracer.logDebug("Could not decode last frame %s in gif, skipping analysis");
                } else {
                    encoder.writeBytes(bitmapToBytes(buffer, recording.getLastFrameOverlay().drawOverlay(context, bitmap)));
                }
            }
            InstrumentationTracer.logTiming("lastFrameAnalyze", lastFrameAnalyzeStart);

            InstrumentationTracer.logTiming("gifFirstPass", gifFirstPassStart);
        }

        int addedFrames = 0;

        // Integer milliseconds, e.g. 12 fps gives 83 ms. A frame rate of 0 throws
        // ArithmeticException.
        int frameMs = 1000 / recording.getFrameRate();
        for (int i = 0; i < frameSource.size(); i++) {
            File source = frameSource.get(i);
            Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
            if (bitmap == null) {
                InstrumentationTracer.logError("Could not decode frame %s in gif, skipping", source.getPath());
                continue;
            }
            // True for the last file whether or not an overlay exists. The last frame always gets
            // getLastFrameDelay().
            boolean hasLastFrameOverlay = i == frameSource.size() - 1;
            if (hasLastFrameOverlay && recording.hasLastFrameOverlay()) {
                bitmap = recording.getLastFrameOverlay().drawOverlay(context, bitmap);
            }

            int delay = hasLastFrameOverlay ? recording.getLastFrameDelay() : frameMs;

            // A frame that fails to write is skipped and counted in failedFrames.
            try {
                encoder.writeBytes(bitmapToBytes(buffer, bitmap), delay);
                addedFrames++;
            } catch (RuntimeException e) {
                InstrumentationTracer.logError("Failed to add frame to gif: %s", InstrumentationTracer.stackTraceToString(e));
            }
        }

        // Counts both frames that failed to decode and frames that failed to write.
        InstrumentationTracer.annotateInt("failedFrames", frameSource.size() - addedFrames);

        boolean valid = encoder.isReady();
        InstrumentationTracer.annotateBoolean("success", valid);
        // Only return the file if at least one frame was added
        if (addedFrames >= 1 && valid) {
            return outputFile;
        }

        return null;
    }

    /**
     * @return Whether a GIF file already exists for the given id while no MP4 file does.
     */
    @Override
    boolean hasCachedFile(@NonNull Context context, @NonNull String id, @Nullable String mediaId) {
        // An existing non-empty MP4 takes precedence and reports no cached GIF.
        File mp4File = ShareType.MP4.createFile(context, id, mediaId);
        if (mp4File.exists() && mp4File.length() > 0) {
            return false;
        }
        File file = getFormat().createFile(context, id, mediaId);
        return file.exists() && file.length() > 0;
    }

    private byte[] decodeFrame(@NonNull File file, @NonNull ByteBuffer buffer, @NonNull BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            InstrumentationTracer.logError("Failed to load frame %s", file.getPath());
            return null;
        }
        return bitmapToBytes(buffer, bitmap);
    }

    /**
     * Gets a byte array from a buffer and bitmap.
     * @param buffer the buffer to store the bitmap
     * @param bitmap the bitmap to get bytes from
     * @return the byte array containing the bitmap data.
     */
    private byte[] bitmapToBytes(@NonNull ByteBuffer buffer, @NonNull Bitmap bitmap) {
        // Copying starts at position 0. The buffer must hold the bitmap's full byte count, or the
        // copy throws.
        buffer.rewind();
        bitmap.copyPixelsToBuffer(buffer);
        // Returns the backing array itself, the same array on every call.
        return buffer.array();
    }

    @Override
    ShareType getFormat() {
        return ShareType.GIF;
    }

    @Override
    Handler createHandler() {
        return FileUtils.createHandlerThread("GIFEncoder");
    }
}
