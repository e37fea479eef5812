/*
 * Stops the recording with the given identifier if it is the current one, and clears the manager's
 * current recording. It then runs cleanupCompleted and deletes the stored state for that
 * identifier whether or not a match was found.
 */
package co.garlador.garlador;

class RecordingStopTask implements Runnable {

    final String recordingId;
    final RecordingManager recorder;

    RecordingStopTask(RecordingManager recorder, String recordingId) {
        this.recorder = recorder;
        this.recordingId = recordingId;
    }

    @Override public void run() {
        Recording currentRecording = this.recorder.currentRecording;
        if (currentRecording != null && this.recordingId.equals(currentRecording.getIdentifier())) {
            currentRecording.stopCapturing();
            this.recorder.currentRecording = null;
        }

        this.recorder.cleanupCompleted();
        this.recorder.store.deleteRecording(this.recordingId);
    }
}
