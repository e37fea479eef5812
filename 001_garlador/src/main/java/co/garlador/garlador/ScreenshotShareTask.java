/*
 * Runnable that captures a single frame of a view and opens the share flow for it. The recording
 * config and share config are set to the same fixed recording id, so the share uses the frame just
 * captured. Any runtime error is logged, and the debug action is closed in finally.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.view.View;

class ScreenshotShareTask implements Runnable {
    final Garlador garlador;
    final long startTime;
    final RecordingConfig recordingConfig;
    final View view;
    final ShareConfig shareConfig;
    final Activity activity;

    ScreenshotShareTask(Garlador garlador, long startTime, RecordingConfig recordingConfig, View view, ShareConfig shareConfig, Activity activity) {
        this.garlador = garlador;
        this.startTime = startTime;
        this.recordingConfig = recordingConfig;
        this.view = view;
        this.shareConfig = shareConfig;
        this.activity = activity;
    }

    @Override
    public void run() {
        DebugLogger.startAction("shareScreenshot.async");
        try {
            DebugLogger.recordQueueWait(startTime);

            // A null config falls back to a default one; in both cases the frame limit becomes 1
            // and the screenshot id is used.
            RecordingConfig config = recordingConfig == null ? new RecordingConfig()
                    : recordingConfig;
            config.maxFrames(1).id("co.garlador.garlador.ScreenshotRecordingId");
            garlador.recorder.captureFrame(view, config, false);

            final ShareConfig shareConfig = this.shareConfig == null ? new ShareConfig()
                    : this.shareConfig;
            shareConfig.recordingId("co.garlador.garlador.ScreenshotRecordingId");

            // Use a default modal title when none has been configured
            if (garlador.sharingManager.getShareConfig().modalTitle == null && shareConfig.modalTitle == null) {
                shareConfig.modalTitle("Share screenshot");
            }

            garlador.sharingManager.share(activity, shareConfig, garlador.linkBaseUrl, null, null);
            garlador.sharingManager.setCompletionCallback(new ScreenshotCallback(this));
        } catch (RuntimeException exception) {
            DebugLogger.logThrowable(exception);
        } finally {
            DebugLogger.endAction();
        }
    }
}
