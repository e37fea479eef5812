package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter that stores a strategy as {name, data} so the concrete subclass can be rebuilt on
 * load.
 */
class BaseOverflowStrategy$Serializer implements JsonDeserializer<BaseOverflowStrategy>, JsonSerializer<BaseOverflowStrategy> {

    private final Context context;

    public BaseOverflowStrategy$Serializer(Context context) {
        this.context = context;
    }

    public JsonElement serializeStrategy(
            BaseOverflowStrategy strategy,
            Type typeOfSrc,
            JsonSerializationContext context
    ) {
        JsonObject json = new JsonObject();
        json.addProperty("name", strategy.getName());
        json.add("data", strategy.serializeData(context));
        return json;
    }

    public BaseOverflowStrategy deserializeStrategy(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
    ) {
        JsonObject json = jsonElement.getAsJsonObject();
        // This throws if "name" is absent. A missing "data" becomes null and is passed to loadData
        // unchanged.
        String name = json.get("name").getAsString();
        JsonObject data = json.getAsJsonObject("data");
        BaseOverflowStrategy strategy;
        if (name.equals(OverflowStrategy.LATEST.toString())) {
            strategy = new LatestOverflowStrategy(context);
        } else if (name.equals(OverflowStrategy.HIGHLIGHT.toString())) {
            strategy = new HighlightOverflowStrategy(context);
        } else {
            strategy = new TimelapseBuffer(context);
        }
        strategy.loadData(data);
        return strategy;
    }

    @Override
    public JsonElement serialize(BaseOverflowStrategy strategy, Type type, JsonSerializationContext context) {
        return serializeStrategy(strategy, type, context);
    }

    @Override
    public BaseOverflowStrategy deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        return deserializeStrategy(element, type, context);
    }
}
