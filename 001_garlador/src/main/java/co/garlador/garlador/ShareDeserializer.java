/*
 * Turns Share JSON into objects with a separate Gson that carries date, URI and referral-code
 * adapters. When no referral code was parsed, it builds one from shareId.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

class ShareDeserializer implements JsonDeserializer<Share> {

    protected Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapterFactory(new DateTypeAdapterFactory())
                .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                .registerTypeAdapterFactory(new ReferralCodeTypeAdapterFactory())
                .create();
    }

    public Share deserializeShare(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // This Gson has no ShareDeserializer registered, so fromJson for Share does not call back
        // into this class.
        Gson gson = createGson();
        Share share = gson.fromJson(json, Share.class);

        if (share.getReferralCode() == null) {
            // For example, {"shareId":"abc"} with no referral code yields ReferralCode(null,
            // "abc", null). A missing shareId gives null, and the share stays as parsed.
            JsonElement shareIdElement = json.getAsJsonObject().get("shareId");
            String shareId = gson.fromJson(shareIdElement, String.class);
            if (shareId != null) {
                share.setReferralCode(new ReferralCode(null, shareId, null));
            }
        }

        return share;
    }

    @Override
    public Share deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeShare(json, typeOfT, context);
    }
}
