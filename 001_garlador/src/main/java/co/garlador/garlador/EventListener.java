package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * A {@link BaseEventListener} whose methods do nothing, so a listener overrides only the events it
 * needs.
 */
@Keep
public abstract class EventListener implements BaseEventListener {
    @Keep
    @Override
    public void shareCompleted() {
    }

    @Keep
    @Override
    public void sharePossiblyCompleted() {
    }

    @Keep
    @Override
    public void shareDismissed() {
    }

    @Keep
    @Override
    public void sentShareOpened(@NonNull SentShareOpenedEvent event) {
    }

    @Keep
    @Override
    public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event) {
    }

    @Keep
    @Override
    public void linkClicked(@NonNull LinkClickedEvent event) {
    }
}
