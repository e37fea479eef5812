package co.garlador.garlador;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Flattens an ActionRecord into one flat JSON object: three fixed fields, plus each param as a
 * string.
 */
class InstrumentedActionSerializer implements JsonSerializer<ActionRecord> {
    public JsonElement serializeAction(
            ActionRecord recording,
            Type typeOfSrc,
            JsonSerializationContext context
    ) {
        JsonObject json = new JsonObject();
        json.addProperty("action", recording.action);
        json.addProperty("timeTakenMs", recording.timeTakenMs);
        json.addProperty("thread", recording.thread);
        for (Map.Entry<String, Object> param : recording.params.entrySet()) {
            Object value = param.getValue();
            // Null params are omitted instead of being written as JSON null.
            if (value == null) {
                continue;
            }
            // A param named action, timeTakenMs or thread replaces the fixed field of that name.
            json.addProperty(param.getKey(), value.toString());
        }

        return json;
    }

    @Override
    public JsonElement serialize(ActionRecord recording, Type type, JsonSerializationContext context) {
        return serializeAction(recording, type, context);
    }
}
