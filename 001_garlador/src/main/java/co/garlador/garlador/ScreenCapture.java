/*
 * Base for screen-capture strategies. capture prepares the view once per instance, and subclasses
 * post and cancel capture work through post and cancel. setSize records the frame dimensions and
 * reports them to an optional listener.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.view.View;

abstract class ScreenCapture {
    private int width;
    private int height;
    private boolean prepared = false;
    private SizeListener sizeListener;

    /**
     * Do any initialization required to capture this view.
     */
    @CallSuper
    public void capture(View view, @Nullable Rect cropRect, FrameCallback frameCallback) {
        // Once prepare has succeeded, later calls skip it. A PrepareException leaves prepared
        // false, so the next capture tries again.
        if (prepared) {
            return;
        }
        try {
            prepare(view);
            prepared = true;
        } catch (PrepareException e) {
            Logger.log("Failed to prepare view for capture: %s", e.getMessage());
        }
    }

    static {
        System.loadLibrary("recording");
    }

    native void native_initializeScreenCapture(int width, int height);

    protected abstract void prepare(View view);
    abstract void post(Runnable captureTask);

    abstract void cancel();

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // The listener only hears sizes set after it was registered; earlier sizes are not
        // replayed.
        if (sizeListener != null) {
            sizeListener.onSizeChanged(width, height);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public interface FrameCallback {
        void onFrame(Frame frame);
    }

    public interface SizeListener {
        void onSizeChanged(int width, int height);
    }

    public void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }
}
