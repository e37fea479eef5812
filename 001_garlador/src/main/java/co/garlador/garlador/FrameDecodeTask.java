package co.garlador.garlador;

import android.graphics.BitmapFactory;

class FrameDecodeTask implements Runnable {
    final GifImageView view;

    FrameDecodeTask(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        PreviewFrame frame = null;
        int tries = 0;
        BitmapFactory.Options bitmapOpts = null;
        // Stops at the first frame with positive dimensions. Otherwise it stops once getNextFrame
        // returns null after at least getNumberOfFrames attempts, and null frames count as
        // attempts.
        while ((frame = view.previewData.getNextFrame()) != null || tries < view.previewData.getNumberOfFrames()) {
            tries += 1;
            if (frame == null) {
                continue;
            }
            bitmapOpts = GifImageView.readFrameDimensions(frame);
            if (bitmapOpts.outHeight < 1 || bitmapOpts.outWidth < 1) {
                DebugLogger.logVerbose("Unable to decode frame from %s, ignoring", frame.path);
            } else {
                break;
            }
        }
        // Null only if no frame was ever returned.
        if (bitmapOpts == null) {
            return;
        }
        view.allocateBitmaps(bitmapOpts);
        view.preloadFirstFrame();
    }
}
