package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

/**
 * The "secret" object of the app configuration: the Hawk credentials id and key.
 */
class AppSecret {
    @SerializedName("id")
    String id;

    @SerializedName("key")
    String key;
}
