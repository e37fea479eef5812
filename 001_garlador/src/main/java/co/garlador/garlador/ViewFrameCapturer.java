/*
 * Captures a view into a frame sized by native code: onPrepare asks the native side for the scaled
 * frame size, allocates a bitmap and canvas of that size and a matrix that maps view coordinates
 * onto it. prepareCapture draws the view, copies the bitmap pixels into the frame's pixel array
 * and returns the frame, or returns null when drawing throws.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.view.View;

import java.nio.ByteBuffer;

class ViewFrameCapturer extends ViewCapturer {
    Bitmap bitmap;
    ByteBuffer buffer;
    Canvas canvas;

    private Frame frame;

    public ViewFrameCapturer(double maximumDownscale) {
        // maximumDownscale goes to native setup once; the frame size that getScreenSize returns
        // later comes from that side.
        JNI.initializeScreenCapture(maximumDownscale);
    }

    @Override
    protected void onPrepare(View view) {
        JNI.setUnscaledDimensions(view.getWidth(), view.getHeight());
        frame = getScreenSize();
        bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // wrap shares the array rather than copying it, so copyPixelsToBuffer writes straight into
        // the frame's pixel array; ARGB_8888 needs at least width × height × 4 bytes there.
        buffer = ByteBuffer.wrap(frame.getPixels());

        // Create a matrix that scales and translates the view's coordinate space
        // to the Bitmap coordinate space.
        Matrix matrix = new Matrix();
        // START scales uniformly to fit and aligns top-left, so a 1080×1920 view drawn into a
        // 540×960 frame uses a scale of 0.5.
        matrix.setRectToRect(
                new RectF(0, 0, view.getWidth(), view.getHeight()),
                new RectF(0, 0, frame.getWidth(), frame.getHeight()),
                Matrix.ScaleToFit.START);

        canvas.setMatrix(matrix);
        setSize(frame.getWidth(), frame.getHeight());
    }

    @Override
    @Nullable
    public Frame prepareCapture(View view, @Nullable Rect rect) {
        long startTime = System.nanoTime();
        super.prepareCapture(view, rect);

        // Drawing runs view code that can throw; the two narrow catches log briefly, the general
        // one logs a stack trace, and all three skip the frame by returning null.
        try {
            view.draw(canvas);
        } catch (NullPointerException nullPointerException) {
            DebugLogger.logWarning("Skipping frame due to NullPointerException");
            return null;
        } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
            DebugLogger.logWarning("Skipping frame due to IndexOutOfBoundsException");
            return null;
        } catch (RuntimeException runtimeException) {
            DebugLogger.logWarning("Skipping frame due to RuntimeException: %s",
                    DebugLogger.stackTraceToString(runtimeException));
            return null;
        }

        bitmap.copyPixelsToBuffer(buffer);
        // rewind resets the position to 0 so the next copyPixelsToBuffer fills the array from the
        // start.
        buffer.rewind();
        frame.setPixels(buffer.array());
        DebugLogger.recordTiming("defaultCapture", startTime);
        return frame;
    }
}
