/*
 * Turns the typed callbacks of EventListener into generic Event objects and hands each one to an
 * OnEventsReceivedListener as a one-element list. A link click carries the clicked URL's path and
 * referral code and is never marked as a first session. Opened-share events carry the share, its
 * URL path and referral code, the creation time, and the other user's id in the data map.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

import java.util.Collections;

final class EventsListenerAdapter extends EventListener {
    final Garlador.OnEventsReceivedListener listener;
    EventsListenerAdapter(Garlador.OnEventsReceivedListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void linkClicked(@NonNull LinkClickedEvent event) {
        Event e = new Event(
            EventType.LINK_CLICKED,
            false,
            event.getUrl().getPath() + "",
            event.getReferralCode()
        );

        // Collections.singletonList is immutable, so a listener that tries to modify the list gets
        // UnsupportedOperationException.
        listener.onEventsReceived(Collections.singletonList(e));
    }

    @Override
    public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event) {
        final Share share = event.getShare();
        // Without a share, both url and referral code are null, url + "" below becomes "null", and
        // setShare receives null.
        final String url = share != null ? share.getUrl().getPath() : null;
        final ReferralCode referralCode = share != null ? share.getReferralCode() : null;
        Event e = new Event(
            EventType.RECEIVED_SHARE_OPENED,
            event.isFirstSession(),
            url + "",
            referralCode
        );
        e.setShare(share);
        e.setCreatedAt(event.getCreatedAt());
        // The sender's id is stored under senderUserId; the sent-share handler uses receiverUserId
        // instead.
        e.getData().put("senderUserId", event.getSenderUserId());
        listener.onEventsReceived(Collections.singletonList(e));
    }

    @Override
    public void sentShareOpened(@NonNull SentShareOpenedEvent event) {
        final Share share = event.getShare();
        final String url = share != null ? share.getUrl().getPath() : null;
        final ReferralCode referralCode = share != null ? share.getReferralCode() : null;
        Event e = new Event(
            EventType.SENT_SHARE_OPENED,
            event.isFirstSession(),
            url + "",
            referralCode
        );
        e.setShare(share);
        e.setCreatedAt(event.getCreatedAt());
        e.getData().put("receiverUserId", event.getReceiverUserId());

        listener.onEventsReceived(Collections.singletonList(e));
    }
}
