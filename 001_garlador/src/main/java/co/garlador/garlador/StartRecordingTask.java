/*
 * Runnable that starts recording the given view with the given config when the recording handler
 * runs it, in order with other posted tasks.
 */
package co.garlador.garlador;

import android.view.View;

class StartRecordingTask implements Runnable {
  final RecordingManager recorder;
  final View view;
  final RecordingConfig config;

  StartRecordingTask(RecordingManager recorder, View view, RecordingConfig config) {
    this.recorder = recorder;
    this.view = view;
    this.config = config;
  }

  @Override
  public void run() {
    recorder.startRecording(view, config);
  }
}
