/*
 * Holds a random 30-character session id, created at construction and replaced on each reset.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;

class RandomTokenSource implements SessionIdSource {

    /**
     * Volatile so other threads see a reset token.
     */
    private volatile String token;

    RandomTokenSource() {
        this.resetSession();
    }

    @Override
    public void resetSession() {
        this.token = CoreUtils.randomString(30);
    }

    @NonNull
    @Override
    public String getSessionId() {
        return this.token;
    }
}
