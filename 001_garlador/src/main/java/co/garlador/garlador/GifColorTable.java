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
    DYNAMIC(0);

    /**
     * The value the native GIF writer receives for this table.
     */
    final int libValue;

    GifColorTable(int libValue) {
        this.libValue = libValue;
    }
}
