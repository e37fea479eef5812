package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

/**
 * Counts the latch down once per run, so posting it behind queued work tells a waiting thread
 * when that work is done.
 */
class LatchRunnable implements Runnable {
    final CountDownLatch latch;

    LatchRunnable(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
