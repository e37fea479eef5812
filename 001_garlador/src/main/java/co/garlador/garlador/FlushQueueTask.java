package co.garlador.garlador;

/**
 * Flushes the event queue on whatever thread runs this runnable.
 */
class FlushQueueTask implements Runnable {
    final EventManager owner;

    FlushQueueTask(EventManager eventManager) {
        owner = eventManager;
    }

    @Override
    public void run() {
        owner.flushQueue();
    }
}
