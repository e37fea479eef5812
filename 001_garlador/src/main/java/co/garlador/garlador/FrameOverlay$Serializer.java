package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter for the two overlay kinds. The "filePath" key means an asset and "drawableResource"
 * means a drawable.
 */
class FrameOverlay$Serializer implements JsonDeserializer<FrameOverlay>, JsonSerializer<FrameOverlay> {
    public FrameOverlay deserializeOverlay(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
    ) {
        JsonObject json = jsonElement.getAsJsonObject();
        JsonElement asset = json.get("filePath");
        // filePath wins when both keys are present. If neither is present the result is null.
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
        // Serializes with the concrete class so Gson writes that subclass's fields. Any other
        // subclass serializes to null.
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
