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
            // Swaps under frameLock and counts down inside it, so a thread released by the latch
            // sees nextBitmap already cleared. The drawable is set outside the lock.
            synchronized (view.frameLock) {
                view.currentBitmap = view.nextBitmap;
                view.nextBitmap = null;
                latch.countDown();
            }

            view.setImageDrawable(view.currentBitmap);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }
}
