package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * The color table GIFs are written with.
 */
@Keep
public enum GifColorTable {
    /**
     * A palette built from the recording's own frames, analyzed before the frames are added.
     */
    DYNAMIC(0),
    /**
     * A fixed palette of 6 red, 7 green and 6 blue levels (252 colors).
     */
    FIXED(1),
    /**
     * The fixed web-safe palette of 6 levels per channel (216 colors).
     */
    WEB_SAFE(2);

    /**
     * The value the native GIF writer receives for this table.
     */
    final int libValue;

    GifColorTable(int libValue) {
        this.libValue = libValue;
    }
}
