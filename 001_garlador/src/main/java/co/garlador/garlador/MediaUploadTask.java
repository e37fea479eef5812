/*
 * Uploads one media file as a POST to the client's base URL under /gifs, with the share and media
 * ids as query parameters and the body typed by the format's mime type. On an I/O failure or a 5xx
 * response the file goes to saveForLater; afterwards the file is deleted and the response closed
 * whatever the outcome.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class MediaUploadTask implements Runnable {
  final Share share;
  final ImageFormat format;
  final File mediaFile;
  final ApiClient uploader;
  final long startTime;

  MediaUploadTask(ApiClient uploader, long startTime, Share share, ImageFormat format,
      File mediaFile) {
    this.uploader = uploader;
    this.startTime = startTime;
    this.share = share;
    this.format = format;
    this.mediaFile = mediaFile;
  }


  @Override
  public void run() {
    DebugLogger.startAction("http");

    Response response = null;
    try {
      // Records how long the task waited since startTime before it ran.
      DebugLogger.recordQueueWait(startTime);

      String path = "/gifs?shareId=" + share.getShareId() + "&mediaId=" + share.getMediaId();
      Request request = new Request.Builder()
          .url(uploader.baseUrl + path)
          .post(RequestBody.create(MediaType.parse(format.mimeType), mediaFile))
          .build();
      response = uploader.networkClient.newCall(request).execute();
      // Only codes of 500 and above are saved for later, so a 503 is retried later while a 404 is
      // dropped.
      if (!response.isSuccessful() && response.code() >= 500) {
        DebugLogger.logVerbose("Failed to upload media, got %d", response.code());
        uploader.saveForLater(mediaFile, share);
      }
    } catch (IOException e) {
      DebugLogger.reportError(e);
      DebugLogger.logWarning("Failed to upload media: %s", e.getMessage());
      uploader.saveForLater(mediaFile, share);
    } finally {
      // saveForLater runs before this deletion, so anything it keeps must not depend on the file
      // staying at this path.
      if (!mediaFile.delete()) {
        DebugLogger.logVerbose("Failed to delete upload file: %s", mediaFile.getAbsolutePath());
      }
      CoreUtils.closeQuietly(response);
      DebugLogger.endAction();
    }
  }
}
