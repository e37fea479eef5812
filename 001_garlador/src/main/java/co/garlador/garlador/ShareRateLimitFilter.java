/*
 * Accepts only the first LIMIT (25) shares it checks and rejects every later one. The count keeps
 * increasing and is never reset for an instance.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

class ShareRateLimitFilter implements Garlador.ShareFilter {

    static final int LIMIT = 25;

    int checkedCount;

    final SharingManager manager;

    ShareRateLimitFilter(SharingManager manager) {
        this.manager = manager;
        this.checkedCount = 0;
    }

    @Override
    public boolean accept(@NonNull Share share) {
        boolean accepted = this.checkedCount < LIMIT;
        this.checkedCount++;
        return accepted;
    }
}
