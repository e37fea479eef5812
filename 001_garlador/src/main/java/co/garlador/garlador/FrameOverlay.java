/*
 * Paints an image over the final frame of a recording, taking it from an app asset or a drawable
 * resource through the two subclasses. applyLastFrameOverlay decodes the frame file and addOverlay
 * copies the frame into a mutable bitmap. drawOverlay then stretches the overlay to the frame's
 * size and paints it, and the result is encoded beside the original. On failure the un-overlaid
 * frame is used, and diagnostics are recorded as DebugLogger action attributes. A Gson adapter
 * writes each subclass with its own layout and restores from a filePath or drawableResource key.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

abstract class FrameOverlay {

    /**
     * drawBitmap with the identity matrix places the overlay at the origin with no transform;
     * scaling to the frame size is done beforehand.
     */
    private static final transient Matrix identityMatrix = new Matrix();

    static FrameOverlay fromAsset(String name) {
        return new AssetFrameOverlay(name);
    }

    static FrameOverlay fromDrawable(int resourceId) {
        return new UriBitmapOverlay(resourceId);
    }

    abstract InputStream openStream(Context context) throws IOException;

    abstract String getSource();

    @NonNull
    File applyLastFrameOverlay(Context context, File toFile) {
        // The output goes in the same directory under the fixed name "-1", so repeated calls
        // target the same file.
        File overlaidFile = new File(toFile.getParentFile(), "-1");
        FrameEncoder imageEncoder = DependencyManager.getInstance().getFrameEncoder();
        Bitmap lastFrame = imageEncoder.decode(toFile.getAbsolutePath());
        // If the frame cannot be decoded, the original file is returned untouched.
        if (lastFrame == null) {
            DebugLogger.logDebug("Failed to read last frame, unable to apply last frame overlay.");
            return toFile;
        }

        Bitmap lastFrameWithOverlay = addOverlay(context, lastFrame);

        boolean success = imageEncoder.encode(lastFrameWithOverlay, overlaidFile);
        // The composed bitmap is recycled right after encoding; only the written file is used
        // afterwards.
        lastFrameWithOverlay.recycle();

        // If encoding fails, the caller gets the original, un-overlaid frame file.
        return success ? overlaidFile : toFile;
    }

    @NonNull Bitmap addOverlay(@NonNull Context context, @NonNull Bitmap lastFrame) {
        long start = System.nanoTime();

        Bitmap bitmap;
        // Works on a mutable ARGB_8888 copy because a Canvas can only draw into a mutable bitmap;
        // the input frame is left unchanged.
        bitmap = lastFrame.copy(Bitmap.Config.ARGB_8888, true);

        // try-with-resources closes the overlay stream on every path. The source is recorded only
        // when drawing succeeded, because a decode failure inside drawOverlay has already recorded
        // its own error.
        try (InputStream overlayStream = openStream(context)) {
            if (drawOverlay(bitmap, overlayStream)) {
                DebugLogger.setActionAttribute("lastFrameOverlay", getSource());
            }
        } catch (IOException e) {
            DebugLogger.logWarning(
                    "Failed to add the last frame overlay image, got %s " +
                            "(traceback: %s)",
                    e.getMessage(),
                    DebugLogger.stackTraceToString(e)
            );
            DebugLogger.setActionAttribute("lastFrameOverlay", "error");
            DebugLogger.setActionAttribute("lastFrameOverlayError", e.getMessage());
            return lastFrame;
        } catch (RuntimeException e) {
            DebugLogger.setActionAttribute("lastFrameOverlay", "error");
            DebugLogger.setActionAttribute("lastFrameOverlayError", e.getMessage());
            DebugLogger.logThrowable(e);
            return lastFrame;
        }

        DebugLogger.recordTiming("getLastFrameWithOverlay", start);
        return bitmap;
    }

    private boolean drawOverlay(Bitmap baseFrame, InputStream overlayStream) {
        long start = System.nanoTime();
        Bitmap overlaySrc = BitmapFactory.decodeStream(overlayStream, null, null);
        // Null means the stream held no decodable image. This is reported as an error attribute
        // and the method returns false instead of throwing.
        if (overlaySrc == null) {
            String message = "Last frame overlay could not be decoded, skipping";
            DebugLogger.logDebug(message);
            DebugLogger.setActionAttribute("lastFrameOverlay", "error");
            DebugLogger.setActionAttribute("lastFrameOverlayError", message);
            return false;
        }
        DebugLogger.setActionIntAttribute("lastFrameOverlayHeight", overlaySrc.getHeight());
        DebugLogger.setActionIntAttribute("lastFrameOverlayWidth", overlaySrc.getWidth());
        // Stretches the overlay to exactly the frame's size without filtering and ignores aspect
        // ratio. For example, a 100x50 overlay on a 360x640 frame is drawn at 360x640.
        Bitmap overlay = Bitmap.createScaledBitmap(overlaySrc,
                baseFrame.getWidth(), baseFrame.getHeight(), false);
        Canvas canvas = new Canvas(baseFrame);
        canvas.drawBitmap(overlay, identityMatrix, null);
        DebugLogger.recordTiming("addLastFrameOverlay", start);
        return true;
    }

    @Override
    public String toString() {
        // Describes the overlay by its concrete subclass for log output, such as
        // ImmutableRecordingConfig.toString.
        if (this instanceof AssetFrameOverlay) {
            return "lastFrameOverlayAsset=" + ((AssetFrameOverlay) this).assetPath;
        } else if (this instanceof UriBitmapOverlay) {
            return "lastFrameOverlayDrawable=" + ((UriBitmapOverlay) this).resourceId;
        } else {
            return "lastFrameOverlay=unknown";
        }
    }

    static class Serializer implements JsonDeserializer<FrameOverlay>, JsonSerializer<FrameOverlay> {
        public FrameOverlay deserializeOverlay(
                JsonElement jsonElement,
                Type type,
                JsonDeserializationContext jsonDeserializationContext
        ) {
            JsonObject json = jsonElement.getAsJsonObject();
            JsonElement asset = json.get("filePath");
            // Keys are checked in order, so filePath wins over drawableResource; if neither key is
            // present, the result is null.
            if (asset != null) {
                return FrameOverlay.fromAsset(asset.getAsString());
            }

            JsonElement drawableResource = json.get("drawableResource");
            if (drawableResource != null) {
                return FrameOverlay.fromDrawable(drawableResource.getAsInt());
            }

            return null;
        }

        public JsonElement serializeOverlay(FrameOverlay overlay, Type type, JsonSerializationContext context) {
            // Hands each overlay to Gson as its concrete class, so the keys are whatever that
            // class produces; an overlay of any other type serializes to null.
            if (overlay instanceof AssetFrameOverlay) {
                return context.serialize(overlay, AssetFrameOverlay.class);
            } else if (overlay instanceof UriBitmapOverlay) {
                return context.serialize(overlay, UriBitmapOverlay.class);
            } else {
                return null;
            }
        }

        @Override
        public JsonElement serialize(FrameOverlay overlay, Type type, JsonSerializationContext context) {
            return serializeOverlay(overlay, type, context);
        }

        @Override
        public FrameOverlay deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
            return deserializeOverlay(element, type, context);
        }
    }
}
