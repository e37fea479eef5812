package co.garlador.garlador;

import java.util.List;

/**
 * Receives the events the API client hands back because they could not be sent.
 */
interface EventQueueListener {
    void onEventsSent(List<AnalyticsEvent> events);
}
