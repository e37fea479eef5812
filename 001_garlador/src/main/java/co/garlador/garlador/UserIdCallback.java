/*
 * Runnable that delivers a user ID to the dispatcher's listener at most once.
 */
package co.garlador.garlador;

class UserIdCallback implements Runnable {
    final ShareEventDispatcher owner;
    final String userId;

    UserIdCallback(ShareEventDispatcher owner, String userId) {
        this.owner = owner;
        this.userId = userId;
    }

    @Override
    public void run() {
        // Holding userIdLock makes the check, the call and the clearing one step, so a later
        // callback finds the listener null and returns.
        synchronized (owner.userIdLock) {
            if (owner.userIdListener == null) {
                DebugLogger.logDebug("OnUserIdReceivedListener callback already called. Aborting");
                return;
            }

            owner.userIdListener.onUserIdReceived(userId);
            owner.userIdListener = null;
        }
    }
}
