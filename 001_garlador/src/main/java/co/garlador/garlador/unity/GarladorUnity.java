/*
 * Exposes the static Garlador API as instance methods for a Unity bridge, and most methods forward
 * straight to Garlador. The application context comes from setContext and is stored in a field
 * that start later passes to Garlador.start, so setContext has to run first. The preview methods
 * put a GifImageView tagged 170 into the activity's content view, removing any earlier tagged
 * preview first. Each view change is posted to the UI thread. share turns a JSON string into the
 * share's data map and passes a built ShareConfig to Garlador.
 */
package co.garlador.garlador.unity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.capture.UnityScreenCapture;
import co.garlador.garlador.recording.Recording;
import co.garlador.garlador.share.Share;
import co.garlador.garlador.share.ShareConfig;
import co.garlador.garlador.widget.GifImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class GarladorUnity {

    private static String platformName = "GARLADOR_UNITY";
    private Context context;

    @Keep
    public String getSharingText() {
        return Garlador.getSharingText();
    }
    @Keep
    public void setSharingText(String sharingText) {
        Garlador.setSharingText(sharingText);
    }

    @Keep
    public float getFrameRate() {
        return Garlador.getFrameRate();
    }
    @Keep
    public void setFrameRate(float frameRate) {
        // The cast truncates toward zero, so 29.9 becomes 29.
        Garlador.setFrameRate((int) frameRate);
    }

    @Keep
    public float getPlaybackFrameRate() {
        return Garlador.getPlaybackFrameRate();
    }
    @Keep
    public void setPlaybackFrameRate(float playbackFrameRate) {
        // The cast truncates here as well, so 14.5 becomes 14.
        Garlador.setPlaybackFrameRate((int) playbackFrameRate);
    }

    @Keep
    public int getMaxFrames() {
        return Garlador.getMaxFrames();
    }
    @Keep
    public void setMaxFrames(int frames) {
        Garlador.setMaxFrames(frames);
    }

    @Keep
    public int getLastFrameDelay() {
        return Garlador.getLastFrameDelay();
    }
    @Keep
    public void setLastFrameDelay(int duration) {
        Garlador.setLastFrameDelay(duration);
    }

    @Keep
    public void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
        Garlador.setKeepCompletedRecordings(keepCompletedRecordings);
    }

    @Keep
    public void setContext(Context context) {
        // Only the application context is kept, so this object never holds on to an activity. A
        // null argument throws here.
        this.context = context.getApplicationContext();
    }

    @Keep
    public void start(String appId) {
        this.start(appId, null);
    }

    @Keep
    public void start(String appId, @Nullable Garlador.OnEventsReceivedListener onEventsReceivedListener) {
        Garlador.start(context, appId, onEventsReceivedListener);
        // The Unity screen capture is set only after Garlador.start returns.
        Garlador.setScreenCapture(new UnityScreenCapture());
    }

    @Keep
    public void startRecording(@Nullable Recording.Config config) {
        Garlador.startRecording(null, config);
    }
    @Keep
    public void startRecording() {
        this.startRecording(null);
    }

    @Keep
    public void captureFrame(@Nullable Recording.Config config) {
        Garlador.captureFrame(null, config);
    }
    @Keep
    public void captureFrame() {
        this.captureFrame(null);
    }

    @Keep
    public void pauseRecording() {
        Garlador.pauseRecording();
    }

    @Keep
    public void stopRecording() {
        Garlador.stopRecording();
    }

    @Keep
    public void deleteRecording(String recording) {
        Garlador.deleteRecording(recording);
    }

    @Keep
    public void renderPreviewOfGif(final Activity activity) {
        // The earlier preview is removed first, so at most one tagged preview exists. Both tasks
        // are posted to the UI thread in order, so the removal runs before the add.
        removePreviewOfGif(activity);
        ViewGroup parentViewGroup = activity.findViewById(android.R.id.content);
        final GifImageView preview = Garlador.renderPreviewOfGif();
        // removePreviewOfGif finds the view by this tag, so both places must use the same value.
        preview.setTag(170);

        // Views may only be added on the UI thread, and this method may be called from another
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The preview size is fixed at 512 by 512 pixels.
                parentViewGroup.addView(preview, 512, 512);
                preview.start();
            }
        });
    }

    @Keep
    public void renderPreviewOfGif(final Activity activity, @Nullable String recording, final float x, final float y, final float width, final float height) {
        removePreviewOfGif(activity);
        ViewGroup parentViewGroup = activity.findViewById(android.R.id.content);
        // A null recording uses the name "default".
        final GifImageView preview = Garlador.renderPreviewOfGif(recording != null ? recording : "default");
        preview.setTag(170);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The casts truncate to whole pixels, so a width of 100.7 becomes 100.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) width, (int) height);
                // FIT_XY stretches the GIF to fill the box without keeping its aspect ratio.
                preview.setScaleType(ImageView.ScaleType.FIT_XY);

                // The margins place the preview's top-left corner at (x, y) inside the content
                // view.
                layoutParams.leftMargin = (int) x;
                layoutParams.topMargin = (int) y;

                parentViewGroup.addView(preview, layoutParams);
                preview.start();
            }
        });
    }

    @Keep
    public void removePreviewOfGif(Activity activity) {
        final ViewGroup parentViewGroup = activity.findViewById(android.R.id.content);
        // The view is looked up on the calling thread and only the removal is posted. If no view
        // has the tag, the posted task does nothing.
        final View previewView = parentViewGroup.findViewWithTag(170);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (previewView != null) {
                    parentViewGroup.removeView(previewView);
                }
            }
        });
    }

    // Shares

    @Keep
    public void share(String recording, String shareBaseUrlPathPrefix, String authority, String utmMedium, String uri, String dataStr) {
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a Map<String,
        // String>. A null or empty dataStr gives null, which the Share constructor replaces with
        // an empty map, and malformed JSON throws.
        Type stringStringMap = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> data = new Gson().fromJson(dataStr, stringStringMap);

        // The Share constructor normalizes the parsed uri, so "challengefriends" becomes
        // "/challengefriends".
        ShareConfig shareConfig = ShareConfig.builder()
                                             .recordingId(recording)
                                             .share(new Share(Uri.parse(uri), data))
                                             .build();
        Garlador.share(shareConfig);
    }
    @Keep
    public void share() {
        Garlador.share();
    }

    @Keep
    public List<Share> getShares(final Garlador.ShareCallback shareCallback, Garlador.ShareFilter shareFilter) {
        // The callback and filter are passed on unchanged, and Garlador's result is returned as
        // is.
        return Garlador.getShares(shareCallback, shareFilter);
    }
    @Keep
    public void deleteShares(Garlador.ShareFilter shareFilter) {
        // Which shares are deleted depends only on the given filter.
        Garlador.deleteShares(shareFilter);
    }

    @Keep
    public void submitDebugData(String token) {
    }

    @Keep
    public void resetIdentity() {
    }

    @Keep
    public void enableDebugging() {
        Garlador.enableDebugging();
    }


}
