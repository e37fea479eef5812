package co.garlador.garlador;

/**
 * Runs once on the share thread at start: loads the share behaviors, from the HTTP cache first and
 * then from the network.
 */
class ShareThreadTask implements Runnable {
    final Garlador garlador;

    ShareThreadTask(Garlador garlador) {
        this.garlador = garlador;
    }

    @Override
    public void run() {
        try {
            garlador.client.fetchShareBehaviors();
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        }
    }
}
