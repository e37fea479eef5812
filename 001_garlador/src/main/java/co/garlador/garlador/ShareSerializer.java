/*
 * Converts a Share to and from a Gson JSON object. The writer stores the full referral code under
 * "id" when it has a user id, and otherwise only the share id under "shareId". It also writes the
 * url, state, submitted flag, ISO-formatted dates or JSON null, an optional gifState, mediaId and
 * baseUrl, and a data object. The reader rebuilds the referral code from "id" through the referral
 * tracker, or from "shareId" alone, and throws JsonParseException when neither key is present. It
 * then builds a Share and overwrites its fields with whichever stored values are present.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

class ShareSerializer implements JsonDeserializer<Share>, JsonSerializer<Share> {
    private final ReferralTracker referralTracker;

    ShareSerializer() {
        // The tracker is fetched once, when the serializer is constructed, so DependencyManager
        // must already be usable at that point.
        referralTracker = DependencyManager.getInstance().getReferralTracker();
    }

    @Override
    public Share deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
        IsoDateFormat dateFormat = IsoDateFormat.get();

        JsonObject jsonShare = jsonElement.getAsJsonObject();

        // A missing url becomes "/", the same fallback the Share constructor uses.
        String url = "/";
        if (jsonShare.get("url") != null) {
            url = jsonShare.get("url").getAsJsonPrimitive().getAsString();
        }

        Map<String, String> data = new HashMap<>();
        if (jsonShare.get("data") != null) {
            JsonObject jsonData = jsonShare.get("data").getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : jsonData.entrySet()) {
                // Each data value must be a JSON primitive and is stored in its string form, so
                // the number 3 becomes "3".
                data.put(entry.getKey(), entry.getValue().getAsString());
            }
        }

        ReferralCode referralCode;
        if (jsonShare.get("id") != null) {
            String jsonReferralCode = jsonShare.get("id").getAsJsonPrimitive().getAsString();
            referralCode = referralTracker.resolveCode(jsonReferralCode);
        } else {
            JsonElement jsonShareIdElement = jsonShare.get("shareId");
            if (jsonShareIdElement == null) {
                throw new JsonParseException("Serialized share missing one of the required properties id or shareId");
            }
            String jsonShareId = jsonShareIdElement.getAsJsonPrimitive().getAsString();
            // Only the share id is known here, so the code is built with a null first argument.
            referralCode = new ReferralCode(null, jsonShareId);
        }

        // The constructor again reduces the url to path, query and fragment, and sets state SENT
        // and both dates to now. These defaults stay for any key the JSON lacks.
        Share share = new Share(
                Uri.parse(url),
                data,
                referralCode);

        if (jsonShare.get("state") != null) {
            share.setState(context.<ShareState>deserialize(jsonShare.get("state"), ShareState.class));
        }
        if (jsonShare.get("createdAt") != null) {
            // Parsing starts at position 0 of the stored text, using the same IsoDateFormat the
            // writer uses.
            share.setCreatedAt(dateFormat.parse(jsonShare.get("createdAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }
        if (jsonShare.get("updatedAt") != null) {
            share.setUpdatedAt(dateFormat.parse(jsonShare.get("updatedAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }
        if (jsonShare.get("isSubmitted") != null) {
            share.setSubmitted(jsonShare.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
        }
        // Any gifState value marks the fallback, because "fallback" is the only value the writer
        // emits.
        if (jsonShare.get("gifState") != null) {
            share.markGifFallback();
        }
        if (jsonShare.get("mediaId") != null) {
            share.setMediaId(jsonShare.get("mediaId").getAsString());
        }
        JsonElement jsonBaseUrl = jsonShare.get("baseUrl");
        if (jsonBaseUrl != null) {
            share.setBaseUrl(jsonBaseUrl.getAsString());
        }

        return share;
    }

    @Override
    public JsonElement serialize(Share share, Type type, JsonSerializationContext context) {
        IsoDateFormat dateFormat = IsoDateFormat.get();

        JsonObject object = new JsonObject();

        ReferralCode referralCode = share.getReferralCode();
        // This branch mirrors the reader: "id" is resolved back through the tracker, and "shareId"
        // yields a code holding only the share id.
        if (referralCode.hasUserId()) {
            object.add("id", new JsonPrimitive(referralCode.toString()));
        } else {
            object.add("shareId", new JsonPrimitive(referralCode.getShareId()));
        }
        object.add("url", new JsonPrimitive(share.getUrl().toString()));
        object.add("state", context.serialize(share.getState(), ShareState.class));
        object.add("isSubmitted", new JsonPrimitive(share.isSubmitted()));
        // Null dates are written as explicit JSON nulls rather than being omitted.
        if (share.getCreatedAt() != null) {
            object.add("createdAt", new JsonPrimitive(dateFormat.format(share.getCreatedAt())));
        } else {
            object.add("createdAt", JsonNull.INSTANCE);
        }
        if (share.getUpdatedAt() != null) {
            object.add("updatedAt", new JsonPrimitive(dateFormat.format(share.getUpdatedAt())));
        } else {
            object.add("updatedAt", JsonNull.INSTANCE);
        }
        if (share.isGifFallback()) {
            object.add("gifState", new JsonPrimitive("fallback"));
        }
        if (share.getMediaId() != null) {
            object.add("mediaId", new JsonPrimitive(share.getMediaId()));
        }

        // The data object is always written, and it is empty when the share has no entries.
        JsonObject data = new JsonObject();
        for (Map.Entry<String, String> pair : share.getData().entrySet()) {
            data.add(pair.getKey(), new JsonPrimitive(pair.getValue()));
        }
        object.add("data", data);

        String baseUrl = share.getBaseUrl();
        if (baseUrl != null) {
            object.add("baseUrl", new JsonPrimitive(baseUrl));
        }
        return object;
    }
}
