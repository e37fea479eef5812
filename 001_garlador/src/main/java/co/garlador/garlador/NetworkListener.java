package co.garlador.garlador;

/**
 * Callback for when a network connection is established.
 */
interface NetworkListener {
    void onNetworkConnected();
}
