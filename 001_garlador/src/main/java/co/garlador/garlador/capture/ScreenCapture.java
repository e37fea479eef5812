/*
 * Base for screen captures: it loads the native "recording" library, runs a subclass's prepareView
 * once per instance, and stores the capture width and height, passing each new size to a
 * registered SizeListener. A failed preparation is logged and leaves the instance unprepared, so
 * the next prepareCapture tries prepareView again. Once a preparation succeeds, later calls skip
 * it.
 */
package co.garlador.garlador.capture;

import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.view.View;

import co.garlador.garlador.frame.Frame;
import co.garlador.garlador.util.Logger;

public abstract class ScreenCapture {

    static {
        System.loadLibrary("recording");
    }

    private int width;
    private int height;
    private SizeListener sizeListener;

    private boolean prepared = false;

    public interface SizeListener {
        void onSizeChanged(int width, int height);
    }

    public interface FrameCallback {
        void onFrame(Frame frame);
    }

    native void native_initializeScreenCapture(final int width, final int height);

    @CallSuper
    public void prepareCapture(View view, @Nullable Rect cropRect, ScreenCapture.FrameCallback frameCallback) {
        if (!prepared) {
            try {
                prepareView(view);
            } catch (PrepareException e) {
                Logger.log("Failed to prepare view for capture: %s", e.getMessage());
                return;
            }
            prepared = true;
        }
    }

    protected abstract void prepareView(View view);

    /**
     * Subclasses call this from prepareView. The listener, if one is set, hears of every call,
     * even when the size is unchanged.
     */
    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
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

    public void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }
}
