package co.garlador.garlador;

/**
 * Set on the SharingManager by a screenshot share and run once that share's result is reported:
 * deletes the one-frame screenshot recording. A recording left by a run that ended earlier is
 * deleted at start instead.
 */
class ScreenshotCallback implements Runnable {
    final ScreenshotShareTask task;

    ScreenshotCallback(ScreenshotShareTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.garlador.recorder.deleteRecording("co.garlador.garlador.ScreenshotRecordingId");
    }
}
