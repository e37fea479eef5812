/*
 * Captures one frame of a view per run and reposts itself, giving a repeating capture loop on the
 * recording's handler.
 */
package co.garlador.garlador;

import android.view.View;

class CaptureFrameTask implements Runnable {
  final Recording recording;
  private final View view;
  private final RecordingManager recorder;

  public CaptureFrameTask(Recording recording, View view) {
    this.recording = recording;
    this.view = view;
    this.recorder = DependencyManager.getInstance().getRecordingManager();
  }

  @Override
  public void run() {
    try {
      recorder.captureScheduledFrameFor(view, recording, false);
      // At 10 fps this waits 1000 / 10 = 100 ms; a thrown exception skips this repost and so ends
      // the loop.
      recording.postDelayed(this, 1000L / recording.config.getFrameRate());
    } catch (RuntimeException e) {
      DebugLogger.logThrowable(e);
    }
  }
}
