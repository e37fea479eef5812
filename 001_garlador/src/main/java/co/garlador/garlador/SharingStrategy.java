package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * How a share is sent: as a link back to the game, or as the media itself. It picks which set of
 * share behaviors applies to the share targets.
 */
@Keep
public enum SharingStrategy {
    LINK,
    MEDIA
}
