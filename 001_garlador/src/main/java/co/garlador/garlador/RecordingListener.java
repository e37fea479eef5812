package co.garlador.garlador;

/**
 * Told by a capturer when the size of its frames changes.
 */
interface RecordingListener {
    void setSize(int width, int height);
}
