package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Special adapter for running iso 8601 date serialization.
 */
class DateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Only exactly Date is handled; returning null makes Gson try its other factories for
        // every other type, including Date subclasses.
        if (type.getRawType() == Date.class) {
            //noinspection unchecked
            return (TypeAdapter<T>) new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    if (value != null) {
                        out.value(IsoDateFormat.get().formatIso(value));
                    } else {
                        out.nullValue();
                    }
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    // The JSON null that write emits for a null date is read back as null.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return IsoDateFormat.get().parse(in.nextString(), new ParsePosition(0));
                }
            };
        }
        return null;
    }
}
