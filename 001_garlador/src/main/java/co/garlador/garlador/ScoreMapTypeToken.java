package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Keeps the generic HashMap<String, Long> type of the stored frecency scores at runtime.
 */
final class ScoreMapTypeToken extends TypeToken<HashMap<String, Long>> { }
