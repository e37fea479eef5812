/*
 * Base class for view capture strategies. prepareCapture calls the subclass onPrepare and marks
 * the capturer prepared once a call succeeds. setSize records the capture dimensions and forwards
 * them to the listener. getScreenSize builds a Frame from the first two values returned by
 * JNI.getSize.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.view.View;

abstract class ViewCapturer {

    /**
     * If true, this view has been already prepared.
     */
    private boolean prepared = false;

    private int width;

    private int height;

    private RecordingListener listener;

    @Nullable
    @CallSuper
    public Frame prepareCapture(@Nullable View view, @Nullable Rect boundingBox) {
        // After one successful preparation, later calls do nothing. A CaptureException leaves
        // prepared false, so the next call tries again.
        if (prepared) {
            return null;
        }

        try {
            onPrepare(view);
            prepared = true;
        } catch (CaptureException e) {
            DebugLogger.logVerbose("Failed to prepare view for capture: %s",
                    e.getMessage());
        }

        // Returns null on every path and does not use the bounding box. Overrides must call this
        // method, as CallSuper requires.
        return null;
    }

    /**
     * Prepares the view for capture.
     *
     * This operation should be idempotent, as it is called again if a previous attempt failed.
     */
    protected abstract void onPrepare(@Nullable View view) throws CaptureException;

    void onStart() { }

    void onStop() { }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // A size set before a listener is attached is not passed on later by setListener.
        if (this.listener != null) {
            this.listener.setSize(width, height);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    Frame getScreenSize() {
        int[] dimensions = JNI.getSize();
        return new Frame(dimensions[0], dimensions[1]);
    }

    boolean isPrepared() {
        return prepared;
    }
}
