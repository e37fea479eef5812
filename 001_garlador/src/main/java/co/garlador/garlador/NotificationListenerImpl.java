package co.garlador.garlador;

import java.util.List;

/**
 * Takes the events the API client hands back and requeues them in Garlador's event manager.
 */
class NotificationListenerImpl implements EventQueueListener {
    final Garlador garlador;

    NotificationListenerImpl(Garlador garlador) {
        this.garlador = garlador;
    }

    @Override
    public void onEventsSent(List<AnalyticsEvent> events) {
        garlador.eventManager.onEventsSent(events);
    }
}
