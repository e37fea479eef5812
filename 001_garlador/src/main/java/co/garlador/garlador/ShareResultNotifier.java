/*
 * Maps a share event to the matching listener callback: dismissed and completed events call their
 * own methods, and any other event type calls sharePossiblyCompleted. The launcher's listener is
 * read at run time.
 */
package co.garlador.garlador;

class ShareResultNotifier implements Runnable {
    final ShareLauncher launcher;

    final AnalyticsEvent event;

    ShareResultNotifier(ShareLauncher launcher, AnalyticsEvent event) {
        this.launcher = launcher;
        this.event = event;
    }

    @Override public void run() {
        if (this.event instanceof ShareDismissedEvent) {
            this.launcher.listener.shareDismissed();
        } else if (this.event instanceof ShareCompletedEvent) {
            this.launcher.listener.shareCompleted();
        } else {
            this.launcher.listener.sharePossiblyCompleted();
        }
    }
}
