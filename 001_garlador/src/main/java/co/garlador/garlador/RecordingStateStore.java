/*
 * Persists Recording objects as JSON through the shared Gson instance, one state file per
 * recording identifier, with the file located by CoreUtils. saveRecording writes the file, and
 * loadRecording or readRecording parse it back and attach the current screen capture.
 * deleteRecording removes the recording's whole directory. Failures while saving or reading are
 * logged and swallowed, so callers see either nothing happen or a null result.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Utility class for storing and loading Recordings to flash.
 */
class RecordingStateStore {
    private final Gson gson;
    private final Context context;

    public RecordingStateStore(Context context) {
        // Keeps the application context rather than the one passed in, so the store never holds a
        // shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
        this.gson = DependencyManager.getInstance().getGson();
    }

    /**
     * Saves the state of a recording to flash.
     */
    public void saveRecording(Recording recording) {
        String recordingString = this.gson.toJson(recording);

        File file = CoreUtils.getRecordingStateFile(this.context, recording.getIdentifier());
        OutputStreamWriter out = null;
        try {
            out = CoreUtils.openUtf8Writer(file);
            out.write(recordingString);
            out.flush();
        } catch (IOException e) {
            DebugLogger.logVerbose("Failed to save state of recording '%s' to disk: %s", recording.getIdentifier(),
                    DebugLogger.stackTraceToString(e));
        } finally {
            CoreUtils.closeQuietly(out);
        }
    }

    /**
     * Loads the state of a recording from flash. Returns null if the recording is not found.
     */
    @Nullable
    public Recording loadRecording(String recordingId) {
        return readRecording(CoreUtils.getRecordingStateFile(this.context, recordingId));
    }

    @Nullable
    public Recording readRecording(File file) {
        InputStreamReader inputStreamReader = null;
        try {
            // A missing file yields null, the same result as a failed parse, so callers cannot
            // tell the two cases apart.
            if (!file.exists()) {
                return null;
            }

            inputStreamReader = CoreUtils.openUtf8Reader(file);
            JsonReader jsonReader = this.gson.newJsonReader(inputStreamReader);

            Recording recording = this.gson.fromJson(jsonReader, Recording.class);
            // Each loaded recording receives the screen capture currently held by
            // RecordingManager.
            recording.setScreenCapture(RecordingManager.getScreenCapture());

            inputStreamReader.close();
            jsonReader.close();

            return recording;
        } catch (Exception e) {
            DebugLogger.logVerbose("Got exception when deserializing recording, ignoring: %s", e.toString());
            return null;
        } finally {
            // Closing here as well covers every path that throws before the explicit close above.
            CoreUtils.closeQuietly(inputStreamReader);
        }
    }

    /**
     * Deletes the state of a recording from flash.
     */
    public void deleteRecording(Recording recording) {
        this.deleteRecording(recording.getIdentifier());
    }

    /**
     * Deletes the state of a recording from flash.
     */
    public void deleteRecording(@NonNull String recordingId) {
        // Deletion works on the recording's directory, not only on its state file.
        File recordingDir = CoreUtils.getExistingDirectory(this.context, recordingId);
        CoreUtils.deleteRecording(recordingDir);
    }
}
