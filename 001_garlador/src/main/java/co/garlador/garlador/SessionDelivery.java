package co.garlador.garlador;

/**
 * Defers enqueueing one event to whatever thread runs this runnable.
 */
class SessionDelivery implements Runnable {
    final EventManager owner;
    final Event2 session;

    SessionDelivery(EventManager eventManager, Event2 event2) {
        owner = eventManager;
        session = event2;
    }

    @Override
    public void run() {
        owner.enqueueEvent(session);
    }
}
