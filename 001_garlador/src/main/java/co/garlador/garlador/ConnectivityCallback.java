package co.garlador.garlador;

/**
 * When the network returns, sends the queued events and, on the share thread, retries the shares
 * and media uploads that failed before.
 */
class ConnectivityCallback implements NetworkListener {
    final Garlador garlador;

    ConnectivityCallback(Garlador garlador) {
        this.garlador = garlador;
    }

    @Override
    public void onNetworkConnected() {
        garlador.eventManager.flushQueueAsync();
        final SharingManager sharingManager = garlador.sharingManager;
        sharingManager.postOnShareThread(new Runnable() {
            @Override
            public void run() {
                sharingManager.retryFailedShares();
                sharingManager.retryPendingMedia();
            }
        });
    }
}
