package co.garlador.garlador;

/**
 * Runs on the share thread shortly after the SharingManager is built: resends the shares and
 * media that failed to upload in an earlier run.
 */
class DelayedStartupTask implements Runnable {
    final SharingManager manager;

    DelayedStartupTask(SharingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            manager.retryFailedShares();
            manager.retryPendingMedia();
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }
}
