/*
 * Delivers a LinkClickedEvent that ShareEventDispatcher builds for a first-session share to that
 * dispatcher's listener when run.
 */
package co.garlador.garlador;

class FirstSessionLinkClickedNotifier implements Runnable {
    final ShareEventDispatcher owner;
    final LinkClickedEvent event;

    FirstSessionLinkClickedNotifier(ShareEventDispatcher owner, LinkClickedEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        owner.listener.linkClicked(event);
    }
}
