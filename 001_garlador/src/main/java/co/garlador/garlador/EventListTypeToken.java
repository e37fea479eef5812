package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The subclass keeps List<AnalyticsEvent>, which erasure would lose, for Gson reads of the queue file.
 */
final class EventListTypeToken extends TypeToken<List<AnalyticsEvent>> {
}
