package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public interface Garlador$ShareFilter {

    /**
     * Whether the share is selected.
     **/
    boolean accept(@NonNull Share share);

}
