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
        // Stops at the first frame with positive dimensions, after getNumberOfFrames attempts, or
        // when getNextFrame returns null.
        while (tries < view.previewData.getNumberOfFrames() && (frame = view.previewData.getNextFrame()) != null) {
            tries += 1;
            if (frame == null) {
                continue;
            }
            bitmapOpts = GifImageView.readFrameDimensions(frame);
            if (bitmapOpts.outHeight < 1 || bitmapOpts.outWidth < 1) {
                DebugLogger.logVerbose("Unable to decode frame from %s, ignoring", frame.path);
                bitmapOpts = null;
            } else {
                break;
            }
        }
        // Null if no frame has positive dimensions.
        if (bitmapOpts == null) {
            return;
        }
        view.allocateBitmaps(bitmapOpts);
        view.preloadFirstFrame();
    }
}
