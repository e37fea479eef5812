package co.garlador.garlador;

import android.support.annotation.Keep;

/** @deprecated **/
@Deprecated @Keep
public interface Garlador$ShareListener extends HandlerHolder {

    /**
     * Called when the user chose a share target (e.g. SMS)
     *
     * For some targets, this is invoked before the user completes the share, hence the method name.
     * This callback will not be invoked for all share targets.
     **/
    void didPossiblyCompleteShare();

    /**
     * Called when the user closed the share screen.
     *
     * This is called even if the user did not choose a share target.
     **/
    void didCompleteShare();

    /**
     * Called when the user dismissed the share screen.
     *
     * This will not happen if the share target (e.g. SMS) was chosen.
     * See {@link Garlador$ShareListener#didPossiblyCompleteShare()} for that case.
     **/
    void didDismissShare();

}
