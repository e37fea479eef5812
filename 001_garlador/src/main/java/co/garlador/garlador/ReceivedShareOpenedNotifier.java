/*
 * Forwards one ReceivedShareOpenedEvent to the dispatcher's listener when run; the dispatcher
 * posts it only with a non-null listener.
 */
package co.garlador.garlador;

class ReceivedShareOpenedNotifier implements Runnable {
    final ShareEventDispatcher owner;
    final ReceivedShareOpenedEvent event;

    ReceivedShareOpenedNotifier(ShareEventDispatcher owner, ReceivedShareOpenedEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        owner.listener.receivedShareOpened(event);
    }
}
