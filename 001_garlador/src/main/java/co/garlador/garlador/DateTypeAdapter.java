/*
 * Gson adapter that turns a Date into a string with the shared IsoDateFormat and parses such
 * strings back into a Date. A null date round-trips as a JSON null token.
 */
package co.garlador.garlador;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

class DateTypeAdapter extends TypeAdapter<Date> {
    final DateTypeAdapterFactory factory;
    DateTypeAdapter(DateTypeAdapterFactory factory) {
        super();
        this.factory = factory;
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        // A null date is written as a JSON null token, not as a string, so read sees NULL and
        // returns null.
        if (value != null) {
            out.value(IsoDateFormat.get().formatIso(value));
        } else {
            out.nullValue();
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        // A JSON null token reads back as null; a string is parsed from index 0.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // How a string that does not parse is handled is decided by IsoDateFormat.parse.
        return IsoDateFormat.get().parse(in.nextString(), new ParsePosition(0));
    }
}
