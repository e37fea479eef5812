/*
 * Supplies Gson a UriTypeAdapter for the Uri type.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

class UriTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Exact match only: returning null lets Gson try other factories, including for Uri
        // subclasses.
        if (type.getRawType() != Uri.class) {
            return null;
        }

        return (TypeAdapter<T>) new UriTypeAdapter(this);
    }
}
