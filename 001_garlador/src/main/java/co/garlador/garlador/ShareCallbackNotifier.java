/*
 * Runnable that delivers a fixed list of shares to a ShareCallback when run, so the delivery can
 * be posted to a handler. The manager field is stored but not used here.
 */
package co.garlador.garlador;

import java.util.List;

class ShareCallbackNotifier implements Runnable {
    final SharingManager manager;
    final Garlador.ShareCallback callback;
    final List shares;

    ShareCallbackNotifier(
        SharingManager manager,
        Garlador.ShareCallback callback,
        List shares
    ) {
        this.manager = manager;
        this.callback = callback;
        this.shares = shares;
    }

    @Override
    public void run() {
        this.callback.shares(this.shares);
    }
}
