/*
 * A Gson serializer that flattens an ActionRecord into one JSON object. It writes action,
 * timeTakenMs and thread first, then every non-null param as a string property at the same level.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

class InstrumentedActionSerializer implements JsonSerializer<ActionRecord> {
    public JsonElement serializeAction(
            ActionRecord record,
            Type typeOfSrc,
            JsonSerializationContext context
    ) {
        JsonObject json = new JsonObject();
        json.addProperty("action", record.action);
        json.addProperty("timeTakenMs", record.timeTakenMs);
        json.addProperty("thread", record.thread);
        // Params are written with toString at the top level. A param count=3 becomes "count":"3".
        // A param named action, timeTakenMs or thread replaces the field written above, and null
        // values are skipped.
        for (Map.Entry<String, Object> param : record.params.entrySet()) {
            Object value = param.getValue();
            if (value == null) {
                continue;
            }
            json.addProperty(param.getKey(), value.toString());
        }

        return json;
    }

    @Override
    public JsonElement serialize(ActionRecord record, Type type, JsonSerializationContext context) {
        return serializeAction(record, type, context);
    }
}
