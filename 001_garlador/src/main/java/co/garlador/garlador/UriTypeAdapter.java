/*
 * Gson adapter that stores a Uri as its string form and restores it with Uri.parse; a Java null
 * and a JSON null map to each other in both directions.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class UriTypeAdapter extends TypeAdapter<Uri> {
    final UriTypeAdapterFactory factory;

    UriTypeAdapter(UriTypeAdapterFactory factory) {
        this.factory = factory;
    }

    @Override
    public void write(JsonWriter out, Uri value) throws IOException {
        if (value == null) out.nullValue();
        else out.value(value.toString());
    }

    @Override
    public Uri read(JsonReader in) throws IOException {
        // The null token must be consumed with nextNull, or the reader stays positioned on it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return Uri.parse(in.nextString());
    }
}
