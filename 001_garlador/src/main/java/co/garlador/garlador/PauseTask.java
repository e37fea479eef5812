package co.garlador.garlador;

/**
 * Runs on the recording handler thread: stops capturing and saves the current recording without
 * finishing it, so a later start with the same id resumes it.
 */
class PauseTask implements Runnable {
  final RecordingManager recorder;

  PauseTask(RecordingManager recorder) {
    this.recorder = recorder;
  }

  @Override
  public void run() {
    Recording current = recorder.currentRecording;
    if (current == null) {
      return;
    }
    current.stopCapturing();
    recorder.store.saveRecording(current);
  }
}
