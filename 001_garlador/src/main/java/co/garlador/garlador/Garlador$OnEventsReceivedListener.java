package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.List;

@Keep
public interface Garlador$OnEventsReceivedListener {

    /**
     * Called with link clicks and share openings as {@link Event}s.
     **/
    void onEventsReceived(@NonNull List<Event> events);

}
