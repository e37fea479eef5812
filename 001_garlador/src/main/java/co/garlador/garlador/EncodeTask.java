/*
 * Runnable that builds the media file for a recording and uploads it for a share. If a media file
 * for the recording and file id is already on disk, it is reused with no encoding or upload.
 * Otherwise the task waits for frames, encodes them and moves the result into place before
 * uploading. If encoding fails, a fallback image is stored instead. Each path that returns
 * normally joins the shared CyclicBarrier once: MP4 joins after its upload, and other encoders
 * join before it.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

/**
 * Task for encoding a Recording's media file and uploading it for a share.
 */
class EncodeTask implements Runnable {
    final MediaEncoder encoder;
    final Context context;
    final Recording recording;
    /**
     * System.nanoTime() taken in encodeAndShare when the task was posted, used to record how long
     * the task waited in the queue.
     */
    final long startNanos;
    final Share share;
    final ImmutableShareConfig config;
    final CyclicBarrier barrier;
    final ApiClient apiClient;

    EncodeTask(MediaEncoder encoder, Context context, Recording recording, long startNanos, Share share, ImmutableShareConfig config, CyclicBarrier barrier, ApiClient apiClient) {
        this.encoder = encoder;
        this.context = context;
        this.recording = recording;
        this.startNanos = startNanos;
        this.share = share;
        this.config = config;
        this.barrier = barrier;
        this.apiClient = apiClient;
    }

    @Override
    public void run() {
        File mediaFile = encoder.getMediaType().getMediaFile(
                context, this.recording.getIdentifier(), this.recording.getFileId()
        );
        File destinationFile;
        // An existing file counts as a cache hit: encoding is skipped, and later no upload is
        // made.
        boolean mediaFound = mediaFile.exists();
        boolean encodingFailed;

        if (mediaFound) {
            DebugLogger.logVerbose("Found cached media file for media id %s, reusing",
                    this.recording.getFileId());
        } else {
            destinationFile = null;

            DebugLogger.startAction("encode");
            DebugLogger.recordQueueWait(this.startNanos);

            try {
                // The old file is removed so that a stale copy is not shared; a failed delete only
                // logs a warning and encoding goes on.
                boolean deleted = CoreUtils.deleteFile(mediaFile);
                if (!deleted) {
                    DebugLogger.logWarning("Unable to delete existing media file at %s. "
                                    + "This may result in a stale version of the media being shared",
                            mediaFile.getAbsolutePath());
                }
                // Blocks for the captured frames with a limit of 2000, in the units
                // waitAndGetFrames uses.
                List<File> frames = recording.waitAndGetFrames(2000);

                DebugLogger.setActionObjectAttribute("referralCode", share.getReferralCode());
                DebugLogger.setActionIntAttribute("frames", frames.size());
                DebugLogger.setActionIntAttribute("height", recording.getHeight());
                DebugLogger.setActionIntAttribute("width", recording.getWidth());
                DebugLogger.setActionIntAttribute("targetFrameRate", recording.getTargetFrameRate());
                DebugLogger.setActionObjectAttribute("format", encoder.getMediaType());

                try {
                    // An encoder can fail either by throwing EncodingException or by returning
                    // null, and both end up as encodingFailed below.
                    destinationFile = encoder.encode(context, recording, frames);
                } catch (EncodingException exception) {
                    DebugLogger.reportError(exception);
                    DebugLogger.logWarning("Failed to encode media: %s", exception.getMessage());
                }

                encodingFailed = (destinationFile == null);
            } catch (RuntimeException exception) {
                DebugLogger.logThrowable(exception);
                encodingFailed = true;
            } finally {
                DebugLogger.endAction();
            }

            // The fallback path still joins the barrier, so the other encoders waiting on it are
            // not left until the timeout.
            if (encodingFailed) {
                encoder.useFallbackImage(context, config);
                // Join the barrier even when encoding failed
                encoder.awaitBarrier(barrier);
                return;
            }

            encoder.moveToMediaFile(context, destinationFile, recording.getIdentifier(), recording.getFileId());
        }

        // Non-MP4 encoders sync before uploading and stop on interruption or a broken barrier; a
        // timeout still continues, since awaitBarrier returns true then.
        if (!(encoder instanceof Mp4Encoder) && !encoder.awaitBarrier(barrier)) {
            return;
        }

        if (mediaFound) {
            DebugLogger.logDebug("Not uploading media since a cached version was found");
        } else if (encoder.hasMediaFile(context, this.recording.getIdentifier(), this.recording.getFileId())) {
            this.apiClient.uploadMedia(context, encoder.getMediaType(), mediaFile, share);
        }

        // MP4 joins only after its upload, and the result of awaitBarrier is ignored here.
        if (encoder instanceof Mp4Encoder) {
            encoder.awaitBarrier(barrier);
        }
    }
}
