/*
 * Gson factory that supplies a DateTypeAdapter only for java.util.Date and declines every other
 * type.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.util.Date;

/**
 * Special adapter for running iso 8601 date serialization.
 */
class DateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The exact class comparison means subclasses of Date are not handled here.
        if (type.getRawType() == Date.class) {
            //noinspection unchecked
            return (TypeAdapter<T>) new DateTypeAdapter(this);
        }
        // Returning null lets Gson try its other factories for this type.
        return null;
    }
}
