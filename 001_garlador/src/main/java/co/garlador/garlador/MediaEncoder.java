package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Superclass for all media encoders, such as Mp4Encoder.
 *
 * Provides a set of utility methods and methods for encoding (post) frames.
 */
abstract class MediaEncoder {
    /**
     * Assigned only once the list is fully built, so readers see either null or the complete list.
     */
    private static volatile List<MediaEncoder> encoders;
    private static volatile @Nullable PngEncoder helper;

    @NonNull private final Handler handler = createHandler();

    /**
     * Provides available MediaEncoders. Results are cached after the first call
     * @param context Context to use in the encoders
     * @return All available MediaEncoders
     */
    static synchronized List<MediaEncoder> getEncoders(@NonNull Context context) {
        // Synchronized so that only one caller builds the list. Below API 18 an empty list is
        // returned and not cached.
        if (encoders != null) return encoders;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return Collections.emptyList();
        // Fallback size used when no WindowManager is available.
        int screenWidth = 800;
        int screenHeight = 640;
        WindowManager winman = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (winman != null) {
            Point size = new Point();
            winman.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }

        List<MediaEncoder> encoders = new ArrayList<>(2);
        Mp4Encoder encoder = null;
        boolean error = true;
        try {
            encoder = new Mp4Encoder();
            // Probes that an H.264 encoder can be created and configured at screen size and 10
            // fps. The Mp4Encoder is listed only if the probe succeeds; otherwise its handler
            // thread is quit.
            encoder.createCodec(encoder.createFormat(screenWidth, screenHeight, false), 10);
            encoders.add(encoder);
            error = false;
        } catch (FeatureException exception) {
            exception.report();
        } catch (RuntimeException exception) {
            DebugLogger.logThrowable(exception);
        } finally {
            if (encoder != null && error) encoder.quit();
        }
        // The GIF recorder is always added, after the MP4 encoder when one is present.
        encoders.add(new GifRecorder());
        MediaEncoder.encoders = encoders;
        return MediaEncoder.encoders;
    }

    /**
     * The helper is an encoder which is always available; it is created lazily.
     *
     * @return PNGEncoder, which is always available.
     */
    @NonNull
    static PngEncoder getHelper() {
        // The volatile field is read once, so the null check and the return use the same value.
        final PngEncoder existing = MediaEncoder.helper;

        if (existing != null) {
            return existing;
        }

        PngEncoder created = new PngEncoder();
        MediaEncoder.helper = created;
        return created;
    }

    /*
     * Return the helper PngEncoder, or null.
     */
    @Nullable
    static PngEncoder peekHelper() {
        return helper;
    }

    /**
     * If a barrier is provided, waits for other encoders to finish.
     * @param barrier This thread will join the barrier and await trip.
     * @return <code>true</code> if we can continue, <code>false</code> on error.
     */
    boolean awaitBarrier(CyclicBarrier barrier) {
        // A null barrier means no waiting. A timeout is logged and still returns true, so this
        // encoder continues alone. An interrupt re-sets the interrupt flag and returns false.
        if (barrier != null) {
            try {
                barrier.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                DebugLogger.logDebug("Interrupted while waiting for other encoders to finish");
                Thread.currentThread().interrupt();
                return false;
            } catch (BrokenBarrierException e) {
                DebugLogger.logDebug("Barrier was broken while waiting for other encoders to finish");
                return false;
            } catch (TimeoutException e) {
                DebugLogger.logDebug("Timed out while waiting for other encoders to finish");
            }
        }
        return true;
    }

    /**
     * Encode and share the frames asynchronously.
     *
     * @param context The application context
     * @param recording The current recording
     * @param config The shareconfig used for the share
     * @param share The current Share
     * @param apiClient The client used for running the web requests
     */
    void encodeAndShare(
        @NonNull Context context,
        @NonNull Recording recording,
        @NonNull ImmutableShareConfig config,
        @NonNull Share share,
        @NonNull ApiClient apiClient,
        @Nullable CyclicBarrier barrier) {

        // Taken before posting so EncodeTask can record how long the task waited in the queue.
        long waitStartNs = System.nanoTime();

        post(new EncodeTask(
          this, context, recording, waitStartNs, share, config, barrier, apiClient
        ));
    }

    /**
     * Encodes the frames for the given recording.
     *
     * This will take the list of frames from the recording and encode them
     * to a media file.
     *
     * This is done on the encoder thread.
     *
     * @param context The Application context
     * @param recording The current Recording
     * @return A file containing the media recording, or null if an error occured
     * @throws EncodingException If any exception happens during the encoding
     */
    abstract File encode(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames)
        throws EncodingException;

    /**
     * Checks if a media file exists for the given recording.
     *
     * @param context the Android application context
     * @param recordingId The Recording id
     * @param mediaFileId The Recording file id, if it exists
     * @return true if the MediaFile exists and has data, false otherwise
     */
    abstract boolean hasMediaFile(
        @NonNull Context context, @NonNull String recordingId, @Nullable String mediaFileId
    );

    /**
     * The media type for this encoder.
     * @return The media type, like PNG
     */
    abstract ImageFormat getMediaType();

    /**
     * Saves the fallback image next to the default media destination.
     *
     * @param context The Applicaton context
     * @param config The current ShareConfig
     */
    void useFallbackImage(Context context, ImmutableShareConfig config) {
        DebugLogger.logDebug("Failed to add frames or failed to persist. Attempting to use fallback image.");
        File destinationFile = null;
        int id = config.getFallbackImage();
        String asset = config.getFallbackImageAsset();
        // A drawable id of 0 means none is set. The drawable takes precedence over the asset.
        boolean assetValid = id != 0 || asset != null;
        if (assetValid) {
            if (id != 0) {
                destinationFile = CoreUtils.copyDrawableToFile(context, id);
            } else {
                destinationFile = CoreUtils.copyAssetToFile(context, asset);
            }
        }

        if (destinationFile == null) {
            return;
        }

        File mediaFile = getMediaType().getMediaFile(context, config.getRecordingId(), null);
        // Saved as "fallback" in the directory of the recording's media file, not under the media
        // file's name.
        File tempFile = new File(mediaFile.getParentFile(), "fallback");
        renameTemp(destinationFile, tempFile);
    }

    /*
    * Move the given temporary file to a recording's media file.
    */
    void moveToMediaFile(Context context, File tempFile, String recordingId, String fileId) {
        File mediaFile = getMediaType().getMediaFile(context, recordingId, fileId);
        renameTemp(tempFile, mediaFile);
    }

    private void renameTemp(File currentFile, File destinationFilePath) {
        // If the rename fails, the temp file is deleted rather than left in place. A failed delete
        // is only logged.
        boolean renamed = currentFile.renameTo(destinationFilePath);

        if (renamed) {
            return;
        }

        DebugLogger.logVerbose("Failed to rename temp media: %s",
                currentFile.getAbsolutePath());
        boolean deleted = currentFile.delete();
        if (!deleted) {
            DebugLogger.logVerbose("Unable to delete temp media at %s", currentFile.getAbsolutePath());
        }
    }

    /**
     * Creates bitmap options and instantiates a bitmap.
     *
     * @return The bitmap factory options.
     */
    BitmapFactory.Options createBitmapOptions(int width, int height) {
        // Every decode with these options reuses this single ARGB_8888 bitmap through inBitmap, so
        // each decode overwrites the previous frame's pixels.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = bitmap;
        return options;
    }

    /*
     * Creates the handler that encoding work is posted to.
     */
    @NonNull
    abstract Handler createHandler();

    void post(Runnable r) {
        handler.post(r);
    }

    /*
     * Releases this encoder instance.
     */
    @TargetApi(18)
    void quit() {
        // quitSafely, which needs API 18, lets messages already due run and then stops the looper.
        // Later posts are dropped.
        handler.removeCallbacks(null);
        handler.getLooper().quitSafely();
    }
}
