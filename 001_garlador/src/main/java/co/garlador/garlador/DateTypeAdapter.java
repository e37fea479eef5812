package co.garlador.garlador;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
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
        if (value != null) {
            // Null dates are written as JSON null. Other dates are written as an ISO string.
            out.value(IsoDateFormat.get().formatIso(value));
        } else {
            out.nullValue();
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        // Expects a string token and parses it from index 0. Gson's nextString throws
        // IllegalStateException on a JSON null token.
        return IsoDateFormat.get().parse(in.nextString(), new ParsePosition(0));
    }
}
