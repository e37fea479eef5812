/*
 * Plays the frame files from PreviewData as an animation inside an ImageView. A background decode
 * thread decodes each next frame into one of two reused RGB_565 bitmaps and publishes it as
 * currentDrawable under drawLock. Meanwhile the main thread shows frames and reposts its display
 * task after each frame's delay. start and stop only flip the running flag and start the display
 * task. The loop ends when running is false or PreviewData has no next frame. Losing window focus
 * pauses playback and regaining it resumes, while destroy stops playback and quits the decode
 * thread's looper.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@SuppressLint("AppCompatCustomView") //This is only used by API >= 18 so no need to support legacy widgets
@RequiresApi(18)
public class GifImageView extends ImageView implements Animatable {
    @NonNull final PreviewData previewData;
    @NonNull private final Handler mainHandler;
    @NonNull private final Handler decodeHandler;
    /**
     * Posted to the decode thread after each display tick, to prepare the following frame.
     */
    @NonNull private final Runnable nextFrameTask = new NextFrameTask(this);
    /**
     * Runs on the main handler; reposting it in scheduleNextFrame is what keeps playback going.
     */
    @NonNull private final Runnable displayFrameTask = new GifFrameUpdater(this);
    /**
     * One options object is reused for every decode, and inBitmap is switched before each decode
     * so that consecutive decodes write into different bitmaps.
     */
    @NonNull private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Written from the main thread by start and stop, and from the decode thread when frames run
     * out, hence atomic.
     */
    @NonNull private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Records whether playback was running when focus was lost, so regaining focus restarts only
     * what was playing.
     */
    private boolean resumeOnFocus = false;
    // Two bitmaps are meant to alternate between GUI thread and loading thread.
    // This allows us using .inBitmap so that we don't have to re-allocate the Bitmap
    // all the time.
    private Bitmap bitmapA;
    private Bitmap bitmapB;
    @NonNull final Object drawLock = new Object(); // race condition: Drawable is mutable
    @Nullable Drawable currentDrawable;
    @Nullable Drawable previousDrawable;
    private boolean useBitmapA = true;
    @NonNull
    final AtomicLong startTime = new AtomicLong();

    public GifImageView(@NonNull Context context, @NonNull PreviewData previewData) {
        super(context);

        this.previewData = previewData;
        // Frame decoding runs on its own background handler thread, which keeps file reads off the
        // main thread.
        decodeHandler =
                CoreUtils.createBackgroundHandler("GifImageViewFrameLoader");
        mainHandler = new Handler(context.getMainLooper());
        // Queues the first decoder task during construction, so decoder work begins before start
        // is called.
        initDecoder();
    }

    @Keep
    public void start() {
        long start = System.nanoTime();
        try {
            // With no frames, start returns without setting running, so isRunning stays false.
            if (getNumberOfFrames() == 0) {
                DebugLogger.logDebug("No frames to show");
                return;
            }

            startTime.set(start);
            running.set(true);

            // The display task drives the loop. scheduleNextFrame reposts it for as long as
            // running is true. One still queued from before a stop is dropped, so one loop runs.
            mainHandler.removeCallbacks(displayFrameTask);
            mainHandler.post(displayFrameTask);
            DebugLogger.recordTiming("GifImageView.start", start);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }

    @Keep
    public void stop() {
        long start = System.nanoTime();
        try {
            if (!running.get()) {
                return;
            }
            running.set(false);
            DebugLogger.recordTiming("GifImageView.stop", start);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (resumeOnFocus) {
                start();
            }
        } else {
            // Records whether playback was active before stopping it, so a view that was already
            // stopped stays stopped when focus returns.
            resumeOnFocus = running.get();
            stop();
        }
    }

    @Keep
    public int getNumberOfFrames() {
        return previewData.getNumberOfFrames();
    }

    @Keep
    public void destroy() {
        long start = System.nanoTime();
        try {
            stop();
            decodeHandler.removeCallbacks(null);
            // quitSafely lets messages that are already due run, then stops the looper; anything
            // posted to the decoder after that is not processed.
            decodeHandler.getLooper().quitSafely();
            DebugLogger.recordTiming("GifImageView.destroy", start);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }

    final void scheduleNextFrame() {
        // Once running is false, the display task is not reposted and no further frame is decoded,
        // which ends the loop.
        if (!running.get()) {
            return;
        }
        if (previousDrawable != null) {
            setImageDrawable(previousDrawable);
        }
        // The next tick waits for the current frame's delayMs while the decoder prepares the
        // following frame in parallel. For example, a delay of 83 keeps this frame for about 83
        // ms.
        mainHandler.postDelayed(displayFrameTask, previewData.currentFrame().delayMs);
        postToDecoder(nextFrameTask);
    }

    final void loadNextFrame() {
        long start = System.nanoTime();
        try {
            // The target is chosen and the flag flipped before decoding, so targets alternate A,
            // B, A and so on, whether or not this decode succeeds.
            decodeOptions.inBitmap = useBitmapA ? bitmapA : bitmapB;
            useBitmapA = !useBitmapA;
            PreviewFrame frame = previewData.getNextFrame();
            // No next frame ends playback, and the next scheduleNextFrame call then does nothing.
            if (frame == null) {
                running.set(false);
                return;
            }
            Bitmap bitmap = DependencyManager.getInstance().getFrameEncoder()
                    .decode(frame.path, decodeOptions);
            // A failed decode skips only this frame; the last drawable stays in place and playback
            // keeps running.
            if (bitmap == null) {
                DebugLogger.logWarning("Unable to decode frame, skipping");
                DebugLogger.recordTiming("GifImageView.loadFileBytesUnsuccessful", start);
                return;
            }
            BitmapDrawable image = new BitmapDrawable(getContext().getResources(), bitmap);
            synchronized (drawLock) {
                currentDrawable = image;
            }
            DebugLogger.recordTiming("GifImageView.loadFileBytes", start);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }

    @Keep
    public boolean isRunning() {
        return running.get();
    }

    @Keep
    public void setRepeat(boolean repeat) {
        this.previewData.setRepeat(repeat);
    }

    private void initDecoder() {
        postToDecoder(new FrameDecodeTask(this));
    }

    /**
     * Decodes the first frame and asks the main thread to apply it. For previews with more than
     * one frame, it then waits up to 2 seconds before decoding the second frame. The await result
     * is ignored, so the second decode proceeds after a timeout too.
     */
    final void preloadFirstFrame() {
        loadNextFrame();
        CountDownLatch firstFrameDisplayed = new CountDownLatch(1);
        mainHandler.post(new ApplyFrameTask(this, firstFrameDisplayed));

        // With more than one frame, wait until the first one is shown,
        // then decode the next one into the other bitmap.
        if (getNumberOfFrames() > 1) {
            try {
                firstFrameDisplayed.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                DebugLogger.logDebug("Interrupted while waiting for first frame to be displayed");
                Thread.currentThread().interrupt();
                return;
            }
            loadNextFrame();
        }
    }

    void postToDecoder(Runnable task) {
        decodeHandler.post(task);
    }

    void allocateBitmaps(@NonNull BitmapFactory.Options options) {
        // RGB_565 uses 2 bytes per pixel, so each bitmap of size 1080x1920 takes about 4.1 MB, or
        // about 8.3 MB for the pair.
        bitmapA = Bitmap.createBitmap(options.outWidth, options.outHeight,
                Bitmap.Config.RGB_565);
        bitmapB = Bitmap.createBitmap(options.outWidth, options.outHeight,
                Bitmap.Config.RGB_565);
        decodeOptions.inBitmap = bitmapA;
        decodeOptions.inSampleSize = 2;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    @NonNull static BitmapFactory.Options readFrameDimensions(@NonNull PreviewFrame frame) {
        long start = System.nanoTime();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight without
        // allocating pixels; the bitmap it returns is null and ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(frame.path, options);
        DebugLogger.recordTiming("GifImageView.getFrameDimensions", start);
        return options;
    }
}
