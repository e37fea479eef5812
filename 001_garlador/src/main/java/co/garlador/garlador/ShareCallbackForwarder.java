/*
 * Adapts a ShareCallback so that shares it receives go, together with the wrapped callback, to
 * SharingManager.saveAndNotify. That method decides when the wrapped callback hears of them.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.List;

class ShareCallbackForwarder implements Garlador.ShareCallback {
    final SharingManager manager;
    final Garlador.ShareCallback callback;

    ShareCallbackForwarder(SharingManager manager, Garlador.ShareCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void shares(@NonNull List<Share> shares) {
        this.manager.saveAndNotify(shares, this.callback);
    }
}
