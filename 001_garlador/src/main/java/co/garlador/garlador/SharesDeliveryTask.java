/*
 * Runnable that passes a list of shares to the owning ShareQueryTask's callback on whichever
 * thread runs it.
 */
package co.garlador.garlador;

import java.util.List;

class SharesDeliveryTask implements Runnable {
    final ShareQueryTask owner;
    final List shares;

    SharesDeliveryTask(ShareQueryTask owner, List shares) {
        this.owner = owner;
        this.shares = shares;
    }

    @Override
    public void run() {
        owner.callback.shares(shares);
    }
}
