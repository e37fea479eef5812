package co.garlador.garlador;

class RecordingStopTask implements Runnable {

    final String recordingId;
    final RecordingManager host;

    RecordingStopTask(RecordingManager host, String recordingId) {
        this.host = host;
        this.recordingId = recordingId;
    }

    /**
     * Releases the current recording only when it is the one being stopped; cleanup and deletion
     * from disk run either way.
     */
    @Override public void run() {
        Recording currentRecording = this.host.currentRecording;
        if (currentRecording != null && this.recordingId.equals(currentRecording.getIdentifier())) {
            currentRecording.stopCapturing();
            this.host.currentRecording = null;
        }

        this.host.cleanupCompleted();
        this.host.store.deleteRecording(this.recordingId);
    }
}
