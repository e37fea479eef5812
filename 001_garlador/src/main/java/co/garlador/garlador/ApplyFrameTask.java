package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

class ApplyFrameTask implements Runnable {
    final GifImageView view;
    final CountDownLatch latch;

    ApplyFrameTask(GifImageView view, CountDownLatch latch) {
        this.view = view;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            // Swaps under drawLock and counts down inside it, so a thread released by the latch
            // sees currentDrawable already cleared. The drawable is set outside the lock.
            synchronized (view.drawLock) {
                view.previousDrawable = view.currentDrawable;
                view.currentDrawable = null;
                latch.countDown();
            }

            view.setImageDrawable(view.previousDrawable);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }
}
