package co.garlador.garlador;

import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Common logic for capturing in a View context.
 *
 * The process is configured by first having a view set through {@code capture()},
 * and an optional clip rectangle, describing what portion of the view to collect frames.
 */
abstract class ViewCapture {

    /**
     * Initialised before the subclass constructor body runs, so createHandler must not rely on
     * fields that the subclass sets there.
     */
    private final Handler handler = createHandler();

    private int width, height;
    private boolean prepared = false;

    private DimensionListener dimensionListener;

    /**
     * Request frame capture to be performed.
     *
     * @param rootView Root view to be captured.
     * @param clip Optional clip of a subset of the view.
     * @return The result, if the operation could be processed synchronously.
     */
    @Nullable
    @CallSuper
    public FrameSize capture(@Nullable View rootView, @Nullable Rect clip) {
        // Once prepared, later calls do nothing and the clip is not used here. This base version
        // always returns null.
        if (prepared) {
            return null;
        }

        try {
            prepareView(rootView);
            // Set only after prepareView returns normally, so a failed preparation is tried again
            // on the next call.
            prepared = true;
            return null;
        } catch (CaptureException e) {
            Logger.logWarning("Failed to prepare view for capture: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Prepare a view for frame acceptance.
     * May get called more than once, until it succeeds.
     *
     * @param rootView Root view of the capture mechanism.
     */
    protected abstract void prepareView(View rootView) throws CaptureException;

    /**
     * Post a block of code to the handler thread.
     */
    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void cancelPending() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    abstract Handler createHandler();

    /**
     * The listener is notified on every call, even when the size has not changed.
     */
    void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
        if (dimensionListener != null) {
            dimensionListener.onDimensionsChanged(width, height);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    void setDimensionListener(DimensionListener dimensionListener) {
        this.dimensionListener = dimensionListener;
    }

    FrameSize readDimensions() {
        // Expects the native call to return at least two values, width first and then height.
        int[] dims = JNI.getDimensions();
        return new FrameSize(dims[0], dims[1]);
    }

    boolean isPrepared() {
        return prepared;
    }

    public interface DimensionListener {
        void onDimensionsChanged(int width, int height);
    }
}
