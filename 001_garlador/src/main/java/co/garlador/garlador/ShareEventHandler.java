package co.garlador.garlador;

/**
 * Handles share notifications and the received referral link.
 */
public interface ShareEventHandler {
    /**
     * ShareEventDispatcher logs each event before forwarding it to its listener.
     */
    void sentShareOpened(SentShareOpenedEvent event);

    void receivedShareOpened(ReceivedShareOpenedEvent event);

    void onReferralLinkReceived(String link);
}
