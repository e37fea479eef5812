package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A share link resolved by CoreUtils.resolveShareLink: the link path without its _m parameter,
 * and the whole _m code, if any.
 */
class ShareLink {
    @NonNull final String url;
    /**
     * The whole _m code (user id followed by share id), or null when the link has none.
     */
    @Nullable final String referralCode;

    ShareLink(@NonNull String url, @Nullable String referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }
}
