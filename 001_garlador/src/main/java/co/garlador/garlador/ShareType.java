/*
 * Defines the share media kinds, each pairing a MIME type with a file extension and deciding per
 * device whether it can be produced. GIF always reports available and TEXT never does, while MP4
 * checks the installed encoders and keeps the answer.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

enum ShareType {
    GIF("image/gif", ".gif") {
        @Override
        boolean isAvailable(@NonNull Context context) {
            return true;
        }
    },
    MP4("video/mp4", ".mp4") {
        private volatile Boolean available = null;

        @Override
        synchronized boolean isAvailable(@NonNull Context context) {
            // After the first check the stored answer is returned; synchronization keeps
            // concurrent first calls from scanning twice.
            if (available != null) {
                return available;
            }

            // Determine if MP4 support is available.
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
    TEXT("text/plain", null) {
        @Override
        boolean isAvailable(@NonNull Context context) {
            return false;
        }
    };

    final String mimeType;
    final String extension;

    private ShareType(String mimeType, String extension) {
        this.mimeType = mimeType;
        this.extension = extension;
    }

    abstract boolean isAvailable(@NonNull Context context);

    String getWildcardMimeType() {
        return mimeType.substring(0, mimeType.indexOf("/")) + "/*";
    }

    @NonNull
    File createFile(Context context, String shareId, @Nullable String templateId) {
        return CoreUtils.createRecordingFile(context, shareId, templateId, extension, false);
    }

    @NonNull
    File createPublicFile(Context context, String shareId, @Nullable String templateId) {
        // Same as createFile except the final flag passed is true.
        return CoreUtils.createRecordingFile(context, shareId, templateId, extension, true);
    }
}
