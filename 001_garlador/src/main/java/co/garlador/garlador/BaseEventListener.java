/*
 * Callback contract extending HandlerHolder: three share outcome callbacks with no arguments and
 * three that receive a non-null event object, each marked @Keep so shrinkers keep its name.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

public interface BaseEventListener extends HandlerHolder {
    @Keep
    void shareCompleted();
    @Keep
    void sharePossiblyCompleted();
    @Keep
    void shareDismissed();

    @Keep
    void sentShareOpened(@NonNull SentShareOpenedEvent event);

    @Keep
    void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event);

    @Keep
    void linkClicked(@NonNull LinkClickedEvent event);
}
