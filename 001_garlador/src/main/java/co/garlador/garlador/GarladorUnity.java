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
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class GarladorUnity {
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

    /**
     * The float is truncated toward zero, so 29.9 becomes 29 frames per second.
     */
    @Keep
    public void setFrameRate(float frameRate) {
        Garlador.setFrameRate((int) frameRate);
    }
    
    @Keep
    public float getPlaybackFrameRate() {
        return Garlador.getPlaybackFrameRate();
    }

    /**
     * Truncated like setFrameRate, so 23.976 becomes 23.
     */
    @Keep
    public void setPlaybackFrameRate(float playbackFrameRate) {
        Garlador.setPlaybackFrameRate((int) playbackFrameRate);
    }
    
    @Keep
    public int getMaxFrames() {
        return Garlador.getMaxFrames();
    }

    @Keep
    public void setMaxFrames(int maxFrames) {
        Garlador.setMaxFrames(maxFrames);
    }
    
    @Keep
    public double getPeakLocation() {
        return Garlador.getPeakLocation();
    }

    @Keep
    public void setPeakLocation(double peakLocation) {
        Garlador.setPeakLocation(peakLocation);
    }

    @Keep
    public int getLastFrameDelay() {
        return Garlador.getLastFrameDelay();
    }

    @Keep
    public void setLastFrameDelay(int lastFrameDelay) {
        Garlador.setLastFrameDelay(lastFrameDelay);
    }

    @Keep
    public void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
        Garlador.setKeepCompletedRecordings(keepCompletedRecordings);
    }

    /**
     * Only the application context is kept, so this object does not hold the caller alive.
     */
    @Keep
    public void setContext(Context context)
    {
        this.context = context.getApplicationContext();
    }

    /**
     * This does the same job as setContext and also forwards the launch intent's data. That data
     * is null when the app was not opened through a link.
     */
    @Keep
    public void setActivity(Activity activity) {
        this.context = activity.getApplicationContext();
        // If we got here from a launch by tapping a link, notify the SDK about the action
        Intent intent = activity.getIntent();
        if (intent != null) {
            Garlador.handleDeepLink(intent.getData());
        }
    }

    @Keep
    public void start(String apiKey) {
        start(apiKey, null);
    }

    /**
     * setContext or setActivity must run first, otherwise a null context is passed to
     * Garlador.start. The Unity screen capture is installed only after start returns.
     */
    @Keep
    public void start(String apiKey, @Nullable Garlador$OnEventsReceivedListener listener)
    {
        Garlador.start(context, apiKey, listener);
        Garlador.setScreenCapture(new UnityScreenCapture());
    }

    @Keep
    public void startRecording(@Nullable RecordingConfig recordingConfig) {
        // No view is passed. UnityScreenCapture reads frames natively and its prepare ignores the
        // view.
        Garlador.startRecording(null, recordingConfig);
    }

    @Keep
    public void startRecording() {
        startRecording(null);
    }

    @Keep
    public void registerScoreChange(int score) {
        Garlador.registerScoreChange(score);
    }

    @Keep
    public void captureFrame(@Nullable RecordingConfig config) {
        Garlador.captureFrame(null, config);
    }

    @Keep
    public void captureFrame() {
        captureFrame(null);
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
    public void deleteRecording(String recordingIdentifier) {
        Garlador.deleteRecording(recordingIdentifier);
    }

    @Keep
    public String getPreviewInfoForRecording(String recordingIdentifier) {
        return Garlador.getPreviewInfo(recordingIdentifier);
    }

    /**
     * playerName and text are accepted but never used. uriExtras must be a JSON object whose
     * values are strings. Malformed JSON makes Gson throw JsonSyntaxException, and null JSON
     * yields null extras. uri is passed straight to Uri.parse.
     */
    @Keep
    public void share(String recordingIdentifier,
                      String playerName,
                      String imageUrl,
                      String text,
                      String uri,
                      String uriExtras) {
        Type mapType = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> parsedUriExtras = new Gson().fromJson(uriExtras, mapType);
        Garlador.share(
                ShareConfig.builder()
                        .recordingId(recordingIdentifier)
                        .share(new Share(Uri.parse(uri), parsedUriExtras))
                        .fallbackImageUrl(imageUrl)
                        .build()
        );
    }

    @Keep
    public void share() {
        Garlador.share();
    }
    
    /**
     * Parses its arguments exactly as share(...) does and builds the same ShareConfig; only the
     * target differs.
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
        Garlador.shareToMessenger(
                ShareConfig.builder()
                        .recordingId(recordingIdentifier)
                        .share(new Share(Uri.parse(uri), parsedUriExtras))
                        .fallbackImageUrl(imageUrl)
                        .build()
        );
    }

    @Keep
    public void shareToMessenger() {
        Garlador.shareToMessenger();
    }

    /**
     * Same parsing and ShareConfig as share(...), sent to the Twitter share path.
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
        Garlador.shareToTwitter(
                ShareConfig.builder()
                        .recordingId(recordingIdentifier)
                        .share(new Share(Uri.parse(uri), parsedUriExtras))
                        .fallbackImageUrl(imageUrl)
                        .build()
        );
    }

    @Keep
    public void shareToTwitter() {
        Garlador.shareToTwitter();
    }

    /**
     * Same parsing and ShareConfig as share(...), sent to the Messages share path.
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
        Garlador.shareToMessages(
                ShareConfig.builder()
                        .recordingId(recordingIdentifier)
                        .share(new Share(Uri.parse(uri), parsedUriExtras))
                        .fallbackImageUrl(imageUrl)
                        .build()
        );
    }

    @Keep
    public void shareToMessages() {
        Garlador.shareToMessages();
    }

    /**
     * Same parsing and ShareConfig as share(...), sent to the mail share path.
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
        Garlador.shareToMail(
                ShareConfig.builder()
                        .recordingId(recordingIdentifier)
                        .share(new Share(Uri.parse(uri), parsedUriExtras))
                        .fallbackImageUrl(imageUrl)
                        .build()
        );
    }

    @Keep
    public void shareToMail() {
        Garlador.shareToMail();
    }

    @Keep
    public List<Share> getShares(Garlador$ShareCallback callback, Garlador$ShareFilter filter) {
        return Garlador.getShares(callback, filter);
    }
    
    @Keep
    public void deleteShares(Garlador$ShareFilter filter) {
        Garlador.deleteShares(filter);
    }

    @Keep
    public void submitDebugData(String customMessage) {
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
