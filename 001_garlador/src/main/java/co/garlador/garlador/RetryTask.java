package co.garlador.garlador;

/**
 * A scheduled retry: reports a connection without checking the network. The flag is cleared only
 * after the listener returns, so a retry requested from inside the callback is ignored.
 */
class RetryTask implements Runnable {
    final ConnectivityReceiver receiver;

    RetryTask(ConnectivityReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.listener.onNetworkConnected();
        ConnectivityReceiver.retryScheduled.set(false);
    }
}
