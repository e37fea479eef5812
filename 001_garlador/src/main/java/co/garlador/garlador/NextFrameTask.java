package co.garlador.garlador;

/**
 * Runs on the decode thread and decodes the next preview frame.
 */
class NextFrameTask implements Runnable {
    final GifImageView view;

    NextFrameTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.loadNextFrame();
    }
}
