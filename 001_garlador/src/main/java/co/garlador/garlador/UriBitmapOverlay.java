package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Provides a frame overlay that is loaded directly from an image included as an Android Bitmap resource.
 */
class UriBitmapOverlay extends  FrameOverlay {
    @SerializedName("drawableResource")
    final int resourceId;

    UriBitmapOverlay(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    InputStream openStream(Context context) throws FileNotFoundException {
        // The resource id becomes a URI so ContentResolver can open it; an unresolvable resource
        // throws FileNotFoundException.
        Uri uri = Uri.parse(CoreUtils.getResourceUri(resourceId, context));
        return context.getContentResolver().openInputStream(uri);
    }

    @Override
    String getSource() {
        return "bitmap";
    }
}
