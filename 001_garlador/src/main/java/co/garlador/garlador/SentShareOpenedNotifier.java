/*
 * Forwards one SentShareOpenedEvent to the dispatcher's listener when run; the dispatcher posts it
 * only with a non-null listener.
 */
package co.garlador.garlador;

class SentShareOpenedNotifier implements Runnable {
    final ShareEventDispatcher owner;
    final SentShareOpenedEvent event;

    SentShareOpenedNotifier(ShareEventDispatcher owner, SentShareOpenedEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        owner.listener.sentShareOpened(event);
    }
}
