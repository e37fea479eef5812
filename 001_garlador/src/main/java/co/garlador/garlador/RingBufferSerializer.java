/*
 * Writes a RingBuffer as a JSON array. Elements go in the buffer's iteration order, and each one
 * is serialized through the Gson context by its runtime type.
 */
package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class RingBufferSerializer implements JsonSerializer<RingBuffer> {
    @Override
    public JsonElement serialize(
            final RingBuffer src,
            final Type typeOfSrc,
            final JsonSerializationContext context
    ) {
        final JsonArray ringBufferArray = new JsonArray();
        for (final Object o : src) {
            ringBufferArray.add(context.serialize(o));
        }
        return ringBufferArray;
    }
}
