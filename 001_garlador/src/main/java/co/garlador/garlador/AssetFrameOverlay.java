/*
 * A frame overlay whose image is read from the app's bundled assets; Gson maps the JSON key
 * filePath to the asset path, and getSource reports this kind as "path".
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;

class AssetFrameOverlay extends FrameOverlay {
    @SerializedName("filePath")
    final String assetPath;

    AssetFrameOverlay(String assetPath) {
        this.assetPath = assetPath;
    }

    @Override
    InputStream openStream(Context context) throws IOException {
        return context.getAssets().open(assetPath);
    }

    @Override
    String getSource() {
        return "path";
    }
}
