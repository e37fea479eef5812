package co.garlador.garlador;

import android.support.annotation.NonNull;

class ShareRateLimitFilter implements Garlador.ShareFilter {

    static final int LIMIT = 25;

    int acceptedCount;

    final SharingManager manager;

    ShareRateLimitFilter(SharingManager manager) {
        this.manager = manager;
        this.acceptedCount = 0;
    }

    @Override
    public boolean accept(@NonNull Share share) {
        // Accepts the first 25 shares in this filter's lifetime. The count keeps rising after
        // rejections and never resets.
        boolean accepted = this.acceptedCount < LIMIT;
        this.acceptedCount++;
        return accepted;
    }
}
