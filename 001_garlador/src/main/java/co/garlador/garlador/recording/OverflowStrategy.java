/*
 * Base for strategies that receive a recording's frames, persisted by Gson as an object with a
 * "name" string and a "data" map of strings. Both create and the deserializer choose the subclass
 * by name: "latest" gives LatestOverflowStrategy, and any other name gives
 * TimelapseOverflowStrategy. The Context is transient, so Gson skips it. On rebuild, the
 * deserializer supplies its own Context and restores settings through setData. Two strategies are
 * equal when they share both class and name.
 */
package co.garlador.garlador.recording;

import android.content.Context;
import android.support.annotation.Keep;

import co.garlador.garlador.frame.Frame;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public abstract class OverflowStrategy {

    @Keep
    public static final String LATEST = "latest";

    @Keep
    public static final String TIMELAPSE = "timelapse";

    protected final transient Context context;

    protected OverflowStrategy(Context context) {
        this.context = context;
    }

    /**
     * Only an exact "latest" match picks the latest strategy, so "timelapse", "Latest" or an
     * unknown name all give a timelapse strategy, and a null name throws NullPointerException.
     */
    public static OverflowStrategy create(Context context, String name) {
        if (name.equals(LATEST)) {
            return new LatestOverflowStrategy(context);
        }
        return new TimelapseOverflowStrategy(context);
    }

    public abstract void addRecording(Recording recording);

    public abstract void saveFrame(Frame frame, String identifier);

    public abstract String getName();

    public abstract Map<String, String> getData();

    /**
     * By default every capture tick captures, and subclasses override this to skip ticks.
     */
    public boolean shouldCapture(Recording recording) {
        return true;
    }

    public static class OverflowStrategySerializer implements JsonSerializer<OverflowStrategy> {
        /**
         * An empty data map produces {"name": <name>, "data": {}}, so "data" is always present in
         * the output.
         */
        public JsonElement toJsonElement(OverflowStrategy src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject object = new JsonObject();
            object.addProperty("name", src.getName());
            final JsonObject data = new JsonObject();
            // Values are written as JSON strings, which is why the deserializer reads them back as
            // Map<String, String>.
            for (Map.Entry<String, String> entry : src.getData().entrySet()) {
                data.addProperty(entry.getKey(), entry.getValue());
            }
            object.add("data", data);
            return object;
        }

        @Override
        public JsonElement serialize(OverflowStrategy src, Type typeOfSrc, JsonSerializationContext context) {
            return toJsonElement(src, typeOfSrc, context);
        }
    }

    public static class OverflowStrategyDeserializer implements JsonDeserializer<OverflowStrategy> {

        private final Context context;

        public OverflowStrategyDeserializer(Context context) {
            this.context = context;
        }

        /**
         * The context parameter is Gson's deserialization context and goes unused, while
         * this.context is the Android Context given to the constructor.
         */
        public OverflowStrategy fromJson2(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            final JsonObject object = json.getAsJsonObject();
            final String name = object.get("name").getAsString();
            final JsonObject data = object.getAsJsonObject("data");
            final Type stringStringMap = new TypeToken<Map<String, String>>(){}.getType();
            final Map<String, String> config = new Gson().fromJson(data, stringStringMap);

            if (name.equals(LATEST)) {
                final LatestOverflowStrategy strategy = new LatestOverflowStrategy(this.context);
                strategy.setData(config);
                return strategy;
            } else {
                final TimelapseOverflowStrategy strategy = new TimelapseOverflowStrategy(this.context);
                strategy.setData(config);
                return strategy;
            }

        }

        @Override
        public OverflowStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return fromJson2(json, typeOfT, context);
        }
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        // Comparing classes first means two different subclasses never compare equal, whatever
        // their names.
        if (o != null && getClass() == o.getClass()) {
            final OverflowStrategy other = (OverflowStrategy) o;
            return getName().equals(other.getName());
        } else {
            return false;
        }
    }

}
