/*
 * Finishes a preview: waits up to two seconds for pending captures, reloads the preview if the
 * frame list changed meanwhile, then replaces its last slot with the overlaid last frame and the
 * preview's last-frame delay. Frame counts and first names before and after the wait are logged.
 * The preview's loadLatch is counted down on every path, so waiters are released even with no
 * frames or an exception.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;

final class PreviewLastFrameTask implements Runnable {
  final Recording recording;
  final long startTime;
  final List<File> frames;
  final PreviewData preview;
  final FrameOverlay overlay;
  final Context context;

  PreviewLastFrameTask(long startTime, List<File> frames, Recording recording,
      PreviewData preview, FrameOverlay overlay, Context context) {
    this.startTime = startTime;
    this.frames = frames;
    this.recording = recording;
    this.preview = preview;
    this.overlay = overlay;
    this.context = context;
  }

  @Override
  public void run() {
    DebugLogger.startAction("preview-last-frame");
    List<File> actualFrames;
    try {
      DebugLogger.recordQueueWait(startTime);
      DebugLogger.setActionIntAttribute("frames_pre", frames.size());
      DebugLogger.setActionAttribute("first_frame_pre", frames.isEmpty()
              ? null
              : frames.get(0).getName());
      // On timeout the frames present so far are used.
      actualFrames = recording.waitAndGetFrames(2000L);
      DebugLogger.setActionIntAttribute("frames_post", actualFrames.size());
      DebugLogger.setActionAttribute("first_frame_post", actualFrames.isEmpty()
              ? null
              : actualFrames.get(0).getName());
      // List equality compares files in order, so a capture that added or dropped a frame forces a
      // reload.
      boolean framesChanged = !frames.equals(actualFrames);
      if (framesChanged) {
        // The frames changed while waiting for captures, so reload them
        preview.loadFrames(actualFrames);
      }
      DebugLogger.setActionBooleanAttribute("frames_changed", framesChanged);
      if (actualFrames.isEmpty()) {
        return;
      }
      // Apply the overlay to the last frame
      File lastFrame = actualFrames.get(actualFrames.size() - 1);
      if (overlay != null) {
        lastFrame = overlay.applyLastFrameOverlay(context, lastFrame);
      }
      synchronized (preview) {
        // The last slot is overwritten, e.g. with 5 frames index 4; locking on preview keeps this
        // write from racing other code synchronized on it.
        preview.frames[preview.getNumberOfFrames() - 1]
            = new PreviewFrame(lastFrame.getAbsolutePath(), preview.lastFrameDelayMs);
      }
    } catch (RuntimeException e) {
      DebugLogger.logThrowable(e);
    } finally {
      preview.loadLatch.countDown();
      DebugLogger.endAction();
    }
  }
}
