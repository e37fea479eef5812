/*
 * Builds a GIF from a recording's saved frame files. When the writer uses a dynamic color table, a
 * first pass samples every third frame, plus the last frame with its overlay drawn on, to analyze
 * colors. A second pass decodes every frame, overlays the last one if the recording has an
 * overlay, and adds each frame with its duration. One ByteBuffer is reused for all pixel copies.
 * The temp file is returned only when at least one frame was added and the writer finished
 * successfully.
 */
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

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
class GifRecorder extends MediaEncoder {
    private final FrameEncoder encoder;

    GifRecorder() {
        this.encoder = DependencyManager.getInstance().getFrameEncoder();
    }

    @Override
    File encode(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> recordingFiles) throws EncodingException {
        final int w = recording.getWidth();
        final int h = recording.getHeight();
        // Four bytes per pixel, so 320x240 gives 307200 bytes; the result is zero when either
        // dimension is zero, and that case is rejected below.
        final int pixelBufferSize = (w * h * 4);

        if (pixelBufferSize == 0)
            throw new EncodingException("Recording without dimensions");

        ByteBuffer pixels = ByteBuffer.allocate(pixelBufferSize);
        BitmapFactory.Options opts = createBitmapOptions(w, h);
        File file = getMediaType().getTempFile(context, recording.getIdentifier(), recording.getFileId());
        GifWriter gif = new GifWriter(w, h, file.getPath());

        if (gif.colorTable == GifColorTable.DYNAMIC) {
            long firstPassStart = System.nanoTime();
            // With an overlay, the last file is left out of the sampling loop because it is
            // analyzed separately with the overlay applied.
            final int frameLimit = recording.hasOverlay() ? recordingFiles.size() - 1 : recordingFiles.size();
            // Only every third frame is analyzed for the dynamic color table
            final int subsetPartitionSize = 3;
            // Example: 10 files with an overlay give frameLimit 9, so indices 0, 3 and 6 are
            // sampled.
            for (int i = 0; i < frameLimit; i += subsetPartitionSize) {
                File frameFile = recordingFiles.get(i);
                // tmp is the shared buffer's backing array, so the next load overwrites it.
                byte[] tmp = loadFrame(frameFile, pixels, opts);
                if (tmp != null) {
                    gif.analyzeFrame(tmp);
                    DebugLogger.logVerbose("Analyzed frame %d", i);
                }
            }
            long firstPassEnd = System.nanoTime();
            if (recording.hasOverlay()) {
                File lastFrame = recordingFiles.get(recordingFiles.size() - 1);
                Bitmap bitmap = encoder.decode(lastFrame.getAbsolutePath(), opts);
                if (bitmap == null) {
                    DebugLogger.logWarning("Could not decode last frame %s in gif, skipping analysis", lastFrame.getPath());
                    DebugLogger.setActionAttribute("degraded","last-frame-failed-analysis");
                } else {
                    gif.analyzeFrame(toBytes(pixels, recording.getFrameOverlay().addOverlay(context, bitmap)));
                }
            }
            DebugLogger.recordElapsed("lastFrameAnalyzeMs", firstPassEnd);
            DebugLogger.recordElapsed("gifFirstPassMs", firstPassStart);
        }

        // Milliseconds, as GifWriter.addFrame takes them. A frame rate of 0 throws
        // ArithmeticException here.
        int frameDurationMs = 1000 / recording.getFrameRate();
        int successes = 0;

        for (int i = 0; i < recordingFiles.size(); i++) {
            File frameFile = recordingFiles.get(i);

            Bitmap bitmap = encoder.decode(frameFile.getAbsolutePath(), opts);
            if (bitmap == null) {
                DebugLogger.logVerbose("Could not decode frame %s in gif, skipping", frameFile.getPath());
                continue;
            }

            boolean isLastFrame = (i == recordingFiles.size() - 1);

            if (isLastFrame && recording.hasOverlay()) {
                bitmap = recording.getFrameOverlay().addOverlay(context, bitmap);
            }

            // Only the last frame uses the recording's frame delay; the others use the frame-rate
            // duration, for example 1000/15 = 66 ms at 15 fps.
            int durationMs = (isLastFrame) ? recording.getFrameDelay() : frameDurationMs;

            // A RuntimeException from addFrame skips just that frame, which then counts toward
            // failedFrames.
            try {
                gif.addFrame(toBytes(pixels, bitmap), durationMs);
                successes++;
            } catch (RuntimeException e) {
                DebugLogger.logVerbose("Failed to add frame to gif: %s",
                        DebugLogger.stackTraceToString(e));
            }
        }

        // This count includes frames that failed to decode as well as frames addFrame rejected.
        DebugLogger.setActionIntAttribute("failedFrames", recordingFiles.size() - successes);

        boolean success = gif.finish();
        DebugLogger.setActionBooleanAttribute("success", success);

        // If the writer finished but received no frames, the result is still null.
        if (successes < 1 || !success)
            return null;

        return file;
    }

    @Override
    boolean hasMediaFile(@NonNull Context context, @NonNull String identifier, @Nullable String fileId) {
        // When a non-empty MP4 exists for the same identifier, this reports no GIF even if a GIF
        // file is on disk.
        File mp4 = ImageFormat.MP4.getMediaFile(context, identifier, fileId);
        if (mp4.exists() && mp4.length() > 0)
            return false;

        File gif = getMediaType().getMediaFile(context, identifier, fileId);
        return gif.exists() && gif.length() > 0;
    }

    private byte[] loadFrame(@NonNull File frameFile, @NonNull ByteBuffer into, @NonNull BitmapFactory.Options opts) {
        Bitmap bitmap = encoder.decode(frameFile.getAbsolutePath(), opts);
        if (bitmap == null) {
            DebugLogger.logVerbose("Failed to load frame %s", frameFile.getPath());
            return null;
        }
        return toBytes(into, bitmap);
    }

    private byte[] toBytes(@NonNull ByteBuffer into, @NonNull Bitmap from) {
        // Rewinding makes each copy start at the beginning of the buffer; without it, a second
        // copy would run past the buffer's remaining space.
        into.rewind();
        from.copyPixelsToBuffer(into);
        return into.array();
    }

    @Override
    ImageFormat getMediaType() {
        return ImageFormat.GIF;
    }

    @Override
    @NonNull Handler createHandler() {
        return CoreUtils.createBackgroundHandler("GIFEncoder");
    }
}
