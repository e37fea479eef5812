/*
 * Advances a GifImageView by one frame: under drawLock the current drawable becomes the previous
 * one and is cleared, then the next frame is scheduled, with runtime errors logged.
 */
package co.garlador.garlador;

class GifFrameUpdater implements Runnable {
    final GifImageView view;

    GifFrameUpdater(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // getAndSet(-1) means only the first run after a start time is stored measures queue wait;
        // later runs skip the timing.
        long startTime = view.startTime.getAndSet(-1L);

        try {
            if (startTime > 0) {
                DebugLogger.startAction("preview-first-frame");
                DebugLogger.recordQueueWait(startTime);
            }
            synchronized (view.drawLock) {
                view.previousDrawable = view.currentDrawable;
                view.currentDrawable = null;
            }
            view.scheduleNextFrame();
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        } finally {
            if (startTime > 0) {
                DebugLogger.endAction();
            }
        }
    }
}
