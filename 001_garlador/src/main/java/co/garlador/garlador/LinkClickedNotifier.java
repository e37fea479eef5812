/*
 * Passes one LinkClickedEvent to the dispatcher's listener; ShareEventDispatcher posts it only
 * after checking that listener is non-null.
 */
package co.garlador.garlador;

class LinkClickedNotifier implements Runnable {
    final ShareEventDispatcher owner;
    final LinkClickedEvent event;

    LinkClickedNotifier(ShareEventDispatcher owner, LinkClickedEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        owner.listener.linkClicked(event);
    }
}
