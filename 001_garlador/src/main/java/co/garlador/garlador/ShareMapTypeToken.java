package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Keeps the generic HashMap<String, Share> type of the share upload body at runtime, so the share
 * goes through its registered serializer.
 */
final class ShareMapTypeToken extends TypeToken<HashMap<String, Share>> { }
