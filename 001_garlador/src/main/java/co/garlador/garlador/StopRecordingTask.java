/*
 * Runnable that stops the current recording on the handler thread, then runs the callback if it is
 * not null.
 */
package co.garlador.garlador;

class StopRecordingTask implements Runnable {
  final RecordingManager recorder;
  final Runnable callback;

  StopRecordingTask(RecordingManager recorder, Runnable callback) {
    this.recorder = recorder;
    this.callback = callback;
  }

  @Override
  public void run() {
    recorder.stopRecording(callback);
  }
}
