/*
 * Maps a Recording to and from a flat JSON object with Gson. Deserialization rebuilds a
 * RecordingConfig through its chained setters and wraps it in a Recording. It then sets the stored
 * target frame rate, media id, size and dates on that Recording. Serialization writes the same
 * keys, with dates as ISO 8601 strings that include milliseconds.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * "frameRate" holds the configured capture frame rate and "targetFrameRate" the measured one.
 */
class RecordingSerializer implements JsonDeserializer<Recording>, JsonSerializer<Recording> {

    @Override
    public Recording deserialize(
            final JsonElement jsonElement,
            final Type typeOfT,
            final JsonDeserializationContext context
    ) {
        final JsonObject jsonObject = jsonElement.getAsJsonObject();
        final RecordingConfig recordingConfig = new RecordingConfig();
        final BaseOverflowStrategy overflowStrategy = context.deserialize(jsonObject.get("overflowStrategy"), BaseOverflowStrategy.class);
        final Rect cropRect = context.deserialize(jsonObject.get("cropRect"), Rect.class);
        // The setters clamp their input: a maxFrames of 0 becomes 1 and a peakLocation of 1.5
        // becomes 1. Order matters here: frameRate(10) first derives a playback rate of round(10 *
        // 1.2) = 12, and playbackFrameRate then replaces it with the stored
        // "targetPlaybackFrameRate" and marks it explicit.
        recordingConfig.baseOverflowStrategy(overflowStrategy)
                .id(jsonObject.get("identifier").getAsString())
                .cropRect(cropRect)
                .frameRate(jsonObject.get("frameRate").getAsInt())
                .lastFrameDelay(jsonObject.get("lastFrameDelay").getAsInt())
                .maxFrames(jsonObject.get("maxFrames").getAsInt())
                .playbackFrameRate(jsonObject.get("targetPlaybackFrameRate").getAsInt())
                .peakLocation(jsonObject.get("peakLocation").getAsDouble());

        // The overlay keys are tried in the order "lastFrameOverlayUrl", "lastFrameOverlayImage",
        // "lastFrameOverlay", and only the first one present is applied. serialize writes only
        // "lastFrameOverlay".
        if (jsonObject.has("lastFrameOverlayUrl")) {
            recordingConfig.lastFrameOverlayAsset(jsonObject.get("lastFrameOverlayUrl").getAsString());
        } else if (jsonObject.has("lastFrameOverlayImage")) {
            final int lastFrameOverlayRes = jsonObject.get("lastFrameOverlayImage").getAsInt();
            // A resource id of 0 is treated as no overlay.
            if (lastFrameOverlayRes != 0) {
                recordingConfig.lastFrameOverlay(lastFrameOverlayRes);
            }
        } else if (jsonObject.has("lastFrameOverlay")) {
            final FrameOverlay frameOverlay = context.deserialize(jsonObject.get("lastFrameOverlay"), FrameOverlay.class);
            recordingConfig.setFrameOverlay(frameOverlay);
        }

        final Recording recording = new Recording(recordingConfig, false);
        recording.setTargetFrameRate(jsonObject.get("targetFrameRate").getAsInt());
        if (jsonObject.has("mediaId")) {
            recording.setFileId(jsonObject.get("mediaId").getAsString());
        }
        recording.setSize(
                jsonObject.get("width").getAsInt(),
                jsonObject.get("height").getAsInt()
        );
        // A date that is missing or fails to parse becomes null.
        recording.setDateCreated(parseDate(jsonObject, "dateCreated"));
        recording.setDateFinished(parseDate(jsonObject, "dateFinished"));
        return recording;
    }

    @Override
    public JsonElement serialize(
            final Recording src,
            final Type typeOfSrc,
            final JsonSerializationContext context
    ) {
        final JsonObject result = new JsonObject();
        // The strategy is written as BaseOverflowStrategy, which is the type deserialize asks the
        // context for.
        result.add("overflowStrategy", context.serialize(src.getOverflowStrategy(), BaseOverflowStrategy.class));
        result.add("cropRect", context.serialize(src.getCropRect()));
        result.addProperty("identifier", src.getIdentifier());
        result.addProperty("targetFrameRate", src.getTargetFrameRate());
        result.addProperty("lastFrameDelay", src.config.getLastFrameDelay());
        result.addProperty("targetPlaybackFrameRate", src.getPlaybackFrameRate());
        result.addProperty("maxFrames", src.getMaxFrames());
        result.addProperty("width", src.getWidth());
        result.addProperty("height", src.getHeight());

        final Date dateFinished = src.getDateFinished();
        // Null dates are left out, and parseDate turns a missing key back into null.
        if (dateFinished != null) {
            result.addProperty("dateFinished", ISO8601Utils.format(dateFinished, true));
        }

        final Date dateCreated = src.getDateCreated();
        if (dateCreated != null) {
            result.addProperty("dateCreated", ISO8601Utils.format(dateCreated, true));
        }
        result.addProperty("peakLocation", src.getPeakLocation());
        final FrameOverlay frameOverlay = src.getFrameOverlay();
        if (frameOverlay != null) {
            result.add("lastFrameOverlay", context.serialize(frameOverlay));
        }

        // "frameRate" carries the original capture rate, which deserialize feeds back through
        // frameRate().
        result.addProperty("frameRate", src.getOriginalFrameRate());
        result.addProperty("mediaId", src.getFileId());

        return result;
    }

    @Nullable
    private Date parseDate(final JsonObject jsonObject, final String key) {
        final JsonElement dateElement = jsonObject.get(key);
        // A missing key yields null rather than an exception.
        if (dateElement == null) {
            return null;
        }

        Date date = null;
        final String dateStr = dateElement.getAsString();
        if (dateStr != null) {
            try {
                // Parsing starts at index 0. ISO8601Utils throws ParseException on bad input,
                // which leaves date null.
                date = ISO8601Utils.parse(dateStr, new ParsePosition(0));
            } catch (final ParseException e) {
                DebugLogger.logDebug("Failed to parse recording date: ");
            }
        }

        return date;
    }
}
