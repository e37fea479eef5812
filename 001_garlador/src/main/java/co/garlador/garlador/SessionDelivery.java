/*
 * Runnable that passes its one analytics event to the event manager's enqueueEvent on whichever
 * thread runs it.
 */
package co.garlador.garlador;

class SessionDelivery implements Runnable {
    final EventManager owner;
    final AnalyticsEvent event;

    SessionDelivery(EventManager eventManager, AnalyticsEvent event) {
        owner = eventManager;
        this.event = event;
    }

    @Override
    public void run() {
        owner.enqueueEvent(event);
    }
}
