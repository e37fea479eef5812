package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public interface Garlador$OnUserIdReceivedListener extends HandlerHolder {

    /**
     * Called with the user id once it is known.
     **/
    void onUserIdReceived(@NonNull String userId);

}
