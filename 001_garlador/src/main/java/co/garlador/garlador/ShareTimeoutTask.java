package co.garlador.garlador;

/**
 * Posted when the share activity is started: once the timeout passes, the in-progress flag is
 * cleared so a new share may start even if no result came back.
 */
class ShareTimeoutTask implements Runnable {
    final ShareStartTask owner;

    ShareTimeoutTask(ShareStartTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        SharingManager.clearInProgress();
    }
}
