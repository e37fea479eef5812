/*
 * Produces a PNG from a recording's last captured frame: with no overlay the frame file's bytes
 * are copied into the temp file, otherwise the frame is decoded, the overlay drawn onto it, and
 * the result compressed as PNG. Encoding runs on a background handler named PNGEncoder, and
 * hasMediaFile reports true whatever its arguments.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

class PngEncoder extends MediaEncoder {
  @Override
  File encode(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames)
      throws EncodingException {
    // With no frames there is nothing to encode, so null is returned instead of an exception.
    if (frames.isEmpty()) {
      return null;
    }

    // The temp file is chosen by the recording identifier together with its current file id.
    File image = getMediaType().getTempFile(context, recording.getIdentifier(),
        recording.getFileId());
    // Only the last frame is used; earlier frames do not affect the PNG.
    File lastFrame = frames.get(frames.size() - 1);
    FrameOverlay overlay = recording.getFrameOverlay();
    if (overlay == null) {
      return copyFrame(lastFrame, image);
    } else {
      return writeOverlaidPng(context, lastFrame, overlay, image);
    }
  }

  private File copyFrame(@NonNull File frame, @NonNull File image) throws EncodingException {
    final FileInputStream fileInputStream;
    try {
      fileInputStream = new FileInputStream(frame);
    } catch (FileNotFoundException e) {
      throw new EncodingException("Failed to open bitmap", e);
    }
    return CoreUtils.copyStreamToFile(fileInputStream, image);
  }

  /**
   * Convert the provided bitmap to a PNG and add the provided overlay
   *
   * @param overlay     overlay to add
   * @throws EncodingException if we fail to write the bitmap
   */
  private File writeOverlaidPng(@NonNull Context context, @NonNull File bitmapFile,
      @NonNull FrameOverlay overlay, @NonNull File png) throws EncodingException {
    // Frames are decoded by the shared frame encoder; a null result means the file could not be
    // read.
    Bitmap bitmap = DependencyManager.getInstance().getFrameEncoder().decode(bitmapFile.getAbsolutePath());
    if (bitmap == null) {
      throw new EncodingException("Failed to read bitmap");
    }

    bitmap = overlay.addOverlay(context, bitmap);

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(png);
      // The quality value is ignored for PNG because the format is lossless; compress returning
      // false is turned into an EncodingException.
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos)) {
        throw new EncodingException("Failed to compress bitmap");
      }
    } catch (IOException e) {
      throw new EncodingException("Failed to write bitmap", e);
    } finally {
      // closeQuietly runs on success and on each failure, so the output stream is released
      // whichever exception is thrown.
      CoreUtils.closeQuietly(fos);
    }

    return png;
  }

  @Override
  boolean hasMediaFile(@NonNull Context context, @NonNull String recordingId, @Nullable String id) {
    return true;
  }

  @Override
  ImageFormat getMediaType() {
    return ImageFormat.PNG;
  }

  @Override
  @NonNull
  Handler createHandler() {
    return CoreUtils.createBackgroundHandler("PNGEncoder");
  }
}
