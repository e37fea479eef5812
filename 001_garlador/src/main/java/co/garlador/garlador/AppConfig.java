/*
 * Decodes an app configuration string: the Base64 text is decoded, inflated as raw deflate data
 * with a preset dictionary, and the resulting UTF-8 JSON is mapped by Gson onto appIdentifier and
 * a nested secret. The getters then read those parsed fields directly.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

class AppConfig {

    @SerializedName("appIdentifier")
    private String appIdentifier;

    @SerializedName("secret")
    private AppSecret secret;

    /**
     * Deflate needs the same preset dictionary on both sides, so changing these bytes makes
     * existing config strings fail to inflate.
     */
    private static final byte[] dictionary = CoreUtils.toUtf8Bytes("customDomain" +
            "serverPublicKey" +
            "appIdentifier" +
            "secret" +
            "id\":");

    private AppConfig() {
        // Instances are created by Gson.
    }

    @NonNull
    public static AppConfig parse(String appConfigBase64) {
        byte[] binary = Base64.decode(appConfigBase64, Base64.NO_WRAP);

        // With nowrap set to true, the input must be raw deflate data with no zlib header or
        // checksum.
        Inflater decompresser = new Inflater(/* nowrap = */ true);
        decompresser.setDictionary(dictionary);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InflaterOutputStream outstream = new InflaterOutputStream(out, decompresser);

        try {
            // Writing the whole input inflates it into out; malformed data surfaces as a
            // ZipException, which the IOException catch handles.
            outstream.write(binary);
            String jsonConfig = new String(out.toByteArray(), "UTF-8");

            AppConfig cfg = new Gson().fromJson(jsonConfig, AppConfig.class);
            // Gson returns null for empty JSON text, and that case is reported the same way as
            // undecodable input.
            if (cfg == null) {
                throw new RuntimeException("Invalid app configuration");
            }
            return cfg;
        } catch (IOException e) {
            throw new RuntimeException("Invalid app configuration");
        } finally {
            // Releases the inflater's native memory on both the success and the failure paths.
            decompresser.end();
        }
    }

    @NonNull
    public String getSecretId() {
        // Throws NullPointerException if the JSON had no secret object.
        return this.secret.id;
    }

    @NonNull
    public String getSecretKey() {
        return this.secret.key;
    }

    @NonNull
    public String getAppIdentifier() {
        return this.appIdentifier;
    }
}
