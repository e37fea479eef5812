package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.List;

@Keep
public interface Garlador$ShareCallback extends HandlerHolder {

    /**
     * Called with the shares as updated from the server.
     **/
    void shares(@NonNull List<Share> shares);

}
