package co.garlador.garlador;

import java.io.File;

/**
 * Told by ApiClient when a media upload failed and the file should be kept for a later retry.
 */
interface MediaUploadListener {
    void onMediaUploadFailed(File file, Share share);
}
