package co.garlador.garlador;

import android.view.View;

/**
 * A pooled capture of one frame, run on the "Recording" handler. After running it returns itself
 * to the host's pool.
 */
class CaptureTask implements Runnable {
  final RecordingManager host;
  private View view;
  private RecordingConfig config;
  private Recording recording;
  private boolean forceUpdate;

  CaptureTask(RecordingManager host) {
    this.host = host;
  }

  /**
   * Stores what to capture. With a recording set, the frame goes to that recording; otherwise
   * the recording is chosen by config.
   */
  void capture(View view, RecordingConfig config, Recording recording, boolean forceUpdate) {
    this.view = view;
    this.config = config;
    this.recording = recording;
    this.forceUpdate = forceUpdate;
  }

  @Override
  public void run() {
    try {
      if (recording == null) {
        host.captureFrame(view, config, forceUpdate);
      } else if (host.capturing.get()) {
        host.captureAndDeleteFiles(view, recording, forceUpdate);
      } else {
        // Paused or stopped after this capture was scheduled.
        DebugLogger.logDebug("Ignoring scheduled capture frame for recording that has been paused");
      }
    } catch (RuntimeException e) {
      DebugLogger.logThrowable(e);
    } finally {
      view = null;
      config = null;
      recording = null;
      host.captureTasks.offer(this);
    }
  }
}
