/*
 * Bridges calls from Unity onto the Garlador singleton. Most methods fetch Garlador.getInstance()
 * and do nothing when it is null, or return null, 0 or an empty list. setContext or setActivity
 * stores the context that start hands to Garlador.start, and start then switches capture to OpenGL
 * ES 2. Recording and frame calls pass a null view, and preview data returns to the caller as a
 * JSON string. Every share call also needs an activity stored by setActivity and otherwise returns
 * silently.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class GarladorUnity {
    /**
     * The application context from setContext or setActivity. It stays null until one of them
     * runs, and start passes it unchanged to Garlador.start.
     */
    private Context context;
    /**
     * Only setActivity fills this field, so after setContext alone every share call returns
     * without doing anything.
     */
    private Activity activity;

    @Keep
    public String getSharingText() {
        Garlador garlador = Garlador.getInstance();
        // Reads the message of the default share config, or gives null when there is no instance.
        return garlador == null ? null : garlador.getDefaultShareConfig().getMessage();
    }

    @Keep
    public void setSharingText(String sharingText) {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) garlador.getDefaultShareConfig().message(sharingText);
    }

    @Keep
    public float getFrameRate() {
        Garlador garlador = Garlador.getInstance();
        return garlador == null ? 0 : garlador.getDefaultRecordingConfig().getFrameRate();
    }

    @Keep
    public void setFrameRate(float frameRate) {
        Garlador garlador = Garlador.getInstance();
        // The cast truncates toward zero, so 29.97 is stored as 29 and 0.5 as 0.
        if (garlador != null) garlador.getDefaultRecordingConfig().frameRate((int) frameRate);
    }
    
    @Keep
    public float getPlaybackFrameRate() {
        Garlador garlador = Garlador.getInstance();
        return garlador == null ? 0 : garlador.getDefaultRecordingConfig().getPlaybackFrameRate();
    }

    @Keep
    public void setPlaybackFrameRate(float playbackFrameRate) {
        Garlador garlador = Garlador.getInstance();
        // This setter truncates the same way as setFrameRate, so 14.9 becomes 14.
        if (garlador != null) garlador.getDefaultRecordingConfig().playbackFrameRate((int) playbackFrameRate);
    }
    
    @Keep
    public int getMaxFrames() {
        Garlador garlador = Garlador.getInstance();
        return garlador == null ? 0 : garlador.getDefaultRecordingConfig().getMaxFrames();
    }

    @Keep
    public void setMaxFrames(int maxFrames) {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) garlador.getDefaultRecordingConfig().maxFrames(maxFrames);
    }
    
    @Keep
    public double getPeakLocation() {
        Garlador garlador = Garlador.getInstance();
        return garlador == null ? 0 : garlador.getDefaultRecordingConfig().getPeakLocation();
    }

    @Keep
    public void setPeakLocation(double peakLocation) {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) garlador.getDefaultRecordingConfig().peakLocation(peakLocation);
    }

    @Keep
    public int getLastFrameDelay() {
        Garlador garlador = Garlador.getInstance();
        return garlador == null ? 0 : garlador.getDefaultRecordingConfig().getLastFrameDelay();
    }

    @Keep
    public void setLastFrameDelay(int lastFrameDelay) {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) garlador.getDefaultRecordingConfig().lastFrameDelay(lastFrameDelay);
    }

    @Keep
    public void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
        Garlador garlador = Garlador.getInstance();
        // Unlike the setters above, this one changes the instance itself, not its default
        // recording config.
        if (garlador != null) garlador.setKeepCompletedRecordings(keepCompletedRecordings);
    }

    @Keep
    public void setContext(Context context)
    {
        // Only the application context is kept, so the field does not keep the caller's Activity
        // alive.
        this.context = context.getApplicationContext();
    }

    @Keep
    public void setActivity(Activity activity) {
        // Fills both fields, so setActivity alone is enough before start and before sharing.
        this.context = activity.getApplicationContext();
        this.activity = activity;
        // If we got here from a launch by tapping a link, notify the SDK about the action
        Intent intent = activity.getIntent();
        if (intent != null) {
            // getData is null when the launch intent carries no URI, and that null goes to
            // handleDeepLink unchanged.
            Garlador.handleDeepLink(intent.getData());
        }
    }

    @Keep
    public void start(String apiKey) {
        // Delegates to the two-argument start with a null listener.
        start(apiKey, null);
    }

    /**
     * setContext or setActivity must run first, otherwise a null context is passed to
     * Garlador.start. The Unity screen capture is installed only after start returns.
     */
    @Keep
    public void start(String apiKey, @Nullable Garlador.OnEventsReceivedListener listener)
    {
        Garlador garlador = Garlador.start(context, apiKey, listener);
        // Capture switches to OPENGLES2 only when start returned an instance. A null result leaves
        // the capture method unset.
        if (garlador != null) garlador.setCaptureMethod(Garlador.CaptureMethod.OPENGLES2);
    }

    @Keep
    public void startRecording(@Nullable RecordingConfig recordingConfig) {
        // No view is passed. OpenGLScreenCapture reads frames natively and its prepare ignores the
        // view.
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) garlador.startRecording(null, recordingConfig);
    }

    @Keep
    public void startRecording() {
        // The null config reaches Garlador.startRecording unchanged, which leaves the choice of
        // settings to it.
        startRecording(null);
    }

    @Keep
    public void registerScoreChange(int score) {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) garlador.registerScoreChange(score);
    }

    @Keep
    public void captureFrame(@Nullable RecordingConfig config) {
        Garlador garlador = Garlador.getInstance();
        // Takes a single frame with a null view, just as startRecording does.
        if (garlador != null) garlador.captureFrame(null, config);
    }

    @Keep
    public void captureFrame() {
        captureFrame(null);
    }

    @Keep
    public void pauseRecording() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) garlador.pauseRecording();
    }

    @Keep
    public void stopRecording() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) garlador.stopRecording();
    }

    @Keep
    public void deleteRecording(String recordingIdentifier) {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) garlador.deleteRecording(recordingIdentifier);
    }

    @Keep
    public String getPreviewInfoForRecording(String recordingIdentifier) {
        Garlador garlador = Garlador.getInstance();
        // A missing instance and an unknown identifier both yield null.
        PreviewData previewData = garlador == null ? null : garlador.getPreviewDataForRecording(recordingIdentifier);
        if (previewData == null) return null;
        // The frames (path and delay of each) with the playback rate and the last frame's delay.
        Map<String, Object> info = new HashMap<>();
        // frames is read while this thread holds the PreviewData monitor.
        synchronized (previewData) {
            info.put("frames", previewData.frames);
        }
        info.put("playbackFrameRate", previewData.getPlaybackFrameRate());
        info.put("lastFrameDelayMs", previewData.getLastFrameDelayMs());
        // Produces a JSON object with the keys frames, playbackFrameRate and lastFrameDelayMs. A
        // HashMap backs it, so the keys come in no fixed order.
        return new Gson().toJson(info);
    }

    @Keep
    public void share(String recordingIdentifier,
                      String playerName,
                      String imageUrl,
                      String text,
                      String uri,
                      String uriExtras) {
        // uriExtras must be a JSON object of string values; for example, {"level":"3"} parses to a
        // map from level to 3. Gson returns null for a null string, and malformed JSON throws a
        // JsonSyntaxException here.
        Type mapType = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> parsedUriExtras = new Gson().fromJson(uriExtras, mapType);
        Garlador garlador = Garlador.getInstance();
        // Without an instance or a stored activity, the call ends here and no error reaches the
        // caller.
        if (garlador == null || activity == null) return;
        // A fresh ShareConfig is built rather than the default share config being used. It carries
        // the recording id, the parsed uri as url, the extras as data and imageUrl as the fallback
        // image asset.
        garlador.share(activity,
                new ShareConfig()
                        .recordingId(recordingIdentifier)
                        .url(Uri.parse(uri)).data(parsedUriExtras)
                        .fallbackImageAsset(imageUrl)
        );
    }

    /**
     * With no arguments, the choice of configuration is left entirely to Garlador.share.
     */
    @Keep
    public void share() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null && activity != null) garlador.share(activity);
    }
    
    /**
     * Parses and checks the same way as share with arguments, but hands the config to
     * shareToMessenger.
     */
    @Keep
    public void shareToMessenger(String recordingIdentifier,
                                 String playerName,
                                 String imageUrl,
                                 String text,
                                 String uri,
                                 String uriExtras) {
        Type mapType = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> parsedUriExtras = new Gson().fromJson(uriExtras, mapType);
        Garlador garlador = Garlador.getInstance();
        if (garlador == null || activity == null) return;
        garlador.shareToMessenger(activity,
                new ShareConfig()
                        .recordingId(recordingIdentifier)
                        .url(Uri.parse(uri)).data(parsedUriExtras)
                        .fallbackImageAsset(imageUrl)
        );
    }

    /**
     * Works like share() but routes to shareToMessenger.
     */
    @Keep
    public void shareToMessenger() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null && activity != null) garlador.shareToMessenger(activity);
    }

    /**
     * Parses and checks the same way as share with arguments, but routes to shareToTwitter.
     */
    @Keep
    public void shareToTwitter(String recordingIdentifier,
                               String playerName,
                               String imageUrl,
                               String text,
                               String uri,
                               String uriExtras) {
        Type mapType = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> parsedUriExtras = new Gson().fromJson(uriExtras, mapType);
        Garlador garlador = Garlador.getInstance();
        if (garlador == null || activity == null) return;
        garlador.shareToTwitter(activity,
                new ShareConfig()
                        .recordingId(recordingIdentifier)
                        .url(Uri.parse(uri)).data(parsedUriExtras)
                        .fallbackImageAsset(imageUrl)
        );
    }

    @Keep
    public void shareToTwitter() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null && activity != null) garlador.shareToTwitter(activity);
    }

    /**
     * Parses and checks the same way as share with arguments, but routes to shareToMessages.
     */
    @Keep
    public void shareToMessages(String recordingIdentifier,
                                 String playerName,
                                 String imageUrl,
                                 String text,
                                 String uri,
                                 String uriExtras) {
        Type mapType = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> parsedUriExtras = new Gson().fromJson(uriExtras, mapType);
        Garlador garlador = Garlador.getInstance();
        if (garlador == null || activity == null) return;
        garlador.shareToMessages(activity,
                new ShareConfig()
                        .recordingId(recordingIdentifier)
                        .url(Uri.parse(uri)).data(parsedUriExtras)
                        .fallbackImageAsset(imageUrl)
        );
    }

    @Keep
    public void shareToMessages() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null && activity != null) garlador.shareToMessages(activity);
    }

    /**
     * Parses and checks the same way as share with arguments, but routes to shareToMail.
     */
    @Keep
    public void shareToMail(String recordingIdentifier,
                             String playerName,
                             String imageUrl,
                             String text,
                             String uri,
                             String uriExtras) {
        Type mapType = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> parsedUriExtras = new Gson().fromJson(uriExtras, mapType);
        Garlador garlador = Garlador.getInstance();
        if (garlador == null || activity == null) return;
        garlador.shareToMail(activity,
                new ShareConfig()
                        .recordingId(recordingIdentifier)
                        .url(Uri.parse(uri)).data(parsedUriExtras)
                        .fallbackImageAsset(imageUrl)
        );
    }

    @Keep
    public void shareToMail() {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null && activity != null) garlador.shareToMail(activity);
    }

    @Keep
    public List<Share> getShares(Garlador.ShareCallback callback, Garlador.ShareFilter filter) {
        Garlador garlador = Garlador.getInstance();
        // An empty immutable list stands in for a missing instance. Otherwise callback and filter
        // pass through unchanged.
        return garlador == null ? Collections.<Share>emptyList() : garlador.getShares(callback, filter);
    }
    
    @Keep
    public void deleteShares(Garlador.ShareFilter filter) {
        Garlador garlador = Garlador.getInstance();
        if (garlador != null) garlador.deleteShares(filter);
    }

    @Keep
    public void submitDebugData(String customMessage) {
        // These are static calls, so no instance check is made before them.
        Garlador.submitDebugData(customMessage);
    }

    @Keep
    public void resetIdentity() {
        Garlador.resetIdentity();
    }

    @Keep
    public void setDebug(boolean debug) {
        Garlador.setDebug(debug);
    }
}
