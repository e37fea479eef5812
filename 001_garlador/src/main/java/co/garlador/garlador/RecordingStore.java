package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Manages recordings file persistence, offering loading,
 * saving, and cleanup functionality.
 */
class RecordingStore {

    private final Context context;
    private final Gson gson;

    public RecordingStore(Context context) {
        this.context = context.getApplicationContext();
        this.gson = ServiceRegistry.getInstance().getGson();
    }

    /**
     * Saves a given recording to the file system, allowing for it to be resumed
     * or restored.
     * @param recording the recording to persist
     */
    public void saveRecording(Recording recording) {
        // Only non-transient fields reach the JSON. Screen capture, task pool, lock and fps
        // counter are not saved.
        String json = gson.toJson(recording);
        File file = FileUtils.getRecordingStateFileFor(context, recording.getIdentifier());

        FileWriter writer = null;
        try {
            // Write failures are logged at info level and not rethrown, so callers can't tell
            // whether the state was saved.
            writer = new FileWriter(file);
            writer.write(json);
            writer.flush();
            writer.close();
        } catch (IOException ex) {
            Logger.logInfo("Failed to save state of recording '%s' to disk: %s",
                    recording.getIdentifier(), Logger.stackTraceToString(ex));
        } finally {
            FileUtils.closeQuietly(writer);
        }
    }

    @Nullable
    public Recording loadRecording(String recordingId) {
        return loadRecordingFile(FileUtils.getRecordingStateFileFor(context, recordingId));
    }

    /**
     * Restores a {@link Recording} from the given file and attaches the current screen capture
     * @param file the file to find the recording stored as JSON
     * @return the recording instance or {@code null} if not found or invalid
     */
    @Nullable
    public Recording loadRecordingFile(File file) {
        // A missing file, bad JSON or any other exception yields null. Callers then fall back to
        // creating a new recording.
        FileReader reader = null;
        try {
            if (!file.exists()) {
                return null;
            }

            reader = new FileReader(file);
            JsonReader jsonReader = gson.newJsonReader(reader);
            Recording recording = gson.fromJson(jsonReader, Recording.class);
            // The screen capture is transient and absent from the JSON, so the current shared one
            // is attached here.
            recording.attachScreenCapture(RecordingManager.getScreenCapture());
            reader.close();
            jsonReader.close();

            return recording;
        } catch (Exception ex) {
            Logger.logInfo("Got exception when deserializing recording, ignoring: %s", ex.toString());
            return null;
        } finally {
            FileUtils.closeQuietly(reader);
        }
    }

    /**
     * Deletes the recording from the file system.
     */
    public boolean deleteRecording(Recording recording) {
        return deleteRecordingById(recording.getIdentifier());
    }

    /**
     * Removes the recording's whole directory, not just its state file, and returns the result of
     * that delete.
     */
    public boolean deleteRecordingById(@NonNull String recordingId) {
        return FileUtils.deleteRecursively(FileUtils.peekRecordingDir(context, recordingId));
    }
}
