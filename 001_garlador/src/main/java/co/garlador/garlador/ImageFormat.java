package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * The media formats a recording is shared as. Media files sit in the recording's directory, in a
 * sub-directory named by the media id when there is one.
 */
enum ImageFormat {
    GIF("image/gif", ".gif") {
        @Override
        boolean isAvailable(@NonNull Context context) {
            return true;
        }
    },
    MP4("video/mp4", ".mp4") {
        // Null until first checked. The encoder scan then runs once, and the result is kept for
        // the life of the process.
        private volatile Boolean available = null;

        @Override
        synchronized boolean isAvailable(@NonNull Context context) {
            if (available != null) {
                return available;
            }

            // MP4 is available when the codec probe listed an Mp4Encoder.
            available = false;
            for (final MediaEncoder encoder : MediaEncoder.getEncoders(context)) {
                if (encoder instanceof Mp4Encoder) {
                    available = true;
                    break;
                }
            }

            return available;
        }
    },
    PNG("image/png", ".png") {
        @Override
        boolean isAvailable(@NonNull Context context) {
            return true;
        }
    },
    /**
     * TEXT has no file extension.
     */
    TEXT("text/plain", null) {
        @Override
        boolean isAvailable(@NonNull Context context) {
            return false;
        }
    };

    final String mimeType;
    final String extension;

    ImageFormat(String mimeType, String extension) {
        this.mimeType = mimeType;
        this.extension = extension;
    }

    abstract boolean isAvailable(@NonNull Context context);

    String getMimeType() {
        return mimeType;
    }

    /**
     * The finished media file of a recording, which is shared and uploaded.
     */
    @NonNull
    File getMediaFile(Context context, String recordingId, @Nullable String mediaId) {
        return CoreUtils.createRecordingFile(context, recordingId, mediaId, extension, false);
    }

    /**
     * The file an encoder writes to before it is moved to the media file.
     */
    @NonNull
    File getTempFile(Context context, String recordingId, @Nullable String mediaId) {
        return CoreUtils.createRecordingFile(context, recordingId, mediaId, extension, true);
    }
}
