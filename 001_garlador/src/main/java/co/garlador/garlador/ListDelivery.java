package co.garlador.garlador;

import java.util.List;

/**
 * Hands a list of events to the event manager to be written to disk.
 */
class ListDelivery implements Runnable {
    final EventManager owner;
    final List pending;

    ListDelivery(EventManager eventManager, List list) {
        owner = eventManager;
        // Keeps the caller's list itself, so later changes to it reach the write.
        pending = list;
    }

    @Override
    public void run() {
        owner.writeQueueToDisk(pending);
    }
}
