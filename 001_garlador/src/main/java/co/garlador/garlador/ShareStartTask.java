/*
 * Runnable that starts a share. It builds the share intent from the captured config, URI, targets
 * and extras, starts the activity and records a share-success event under the current session. It
 * then posts a ShareTimeoutTask to the share handler ten seconds later. A debug action brackets
 * the run, and the queue wait since startTime is recorded.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

class ShareStartTask implements Runnable {

    final ImmutableShareConfig config;
    final Activity activity;
    final Uri uri;
    final String[] targets;
    final Bundle extras;
    final SharingManager manager;

    final long startTime;

    ShareStartTask(
        final SharingManager manager,
        final long startTime,
        final ImmutableShareConfig config,
        final Uri uri,
        final String[] targets,
        final Bundle extras,
        final Activity activity
    ) {
        this.manager = manager;
        this.startTime = startTime;
        this.config = config;
        this.uri = uri;
        this.targets = targets;
        this.extras = extras;
        this.activity = activity;
    }

    @Override
    public void run() {
        DebugLogger.startAction("share.async");
        try {
            DebugLogger.recordQueueWait(this.startTime);

            final Intent shareIntent = this.manager.createShareIntent(this.config, this.uri, this.targets,
                this.extras);
            // If building the intent or startActivity throws, the later steps are skipped, so no
            // event is added and no timeout is scheduled. The RuntimeException is logged, not
            // rethrown.
            this.activity.startActivity(shareIntent);

            // The share id is that of the share just created, carried by the intent.
            final String sessionId = this.manager.settings.getSessionId();
            this.manager.eventManager.addEvent(ShareSuccessEventFactory.create(sessionId,
                shareIntent.getStringExtra("EXTRA_SHARE_ID")));

            // The 10_000L delay is in milliseconds, the unit postDelayed uses.
            this.manager.shareHandler.postDelayed(new ShareTimeoutTask(this), 10_000L);
        } catch (final RuntimeException e) {
            DebugLogger.logThrowable(e);
        } finally {
            DebugLogger.endAction();
        }
    }
}
