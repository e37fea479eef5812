/*
 * Forwards the completed, possibly completed and dismissed share callbacks of EventListener to the
 * matching Garlador.ShareListener methods.
 */
package co.garlador.garlador;

class ShareListenerAdapter extends EventListener {

    final Garlador garlador;
    final Garlador.ShareListener listener;

    ShareListenerAdapter(Garlador garlador, Garlador.ShareListener listener) {
        super();
        this.garlador = garlador;
        this.listener = listener;
    }

    @Override
    public void shareCompleted() {
        listener.didCompleteShare();
    }

    @Override
    public void sharePossiblyCompleted() {
        listener.didPossiblyCompleteShare();
    }

    @Override
    public void shareDismissed() {
        listener.didDismissShare();
    }
}
