/*
 * Keeps the highest-scoring stretch of at most maxFrames frames on disk out of a running stream of
 * frames. Scores registered between frames accumulate and are charged to the next added frame;
 * each frame is saved under its number, the sliding window advances, and frames leaving the window
 * are deleted unless they belong to the saved highlight. A decayed intensity tracks peaks, and
 * framesAfterPeak frames after a peak the window is compared with the highlight and adopted if
 * better. All of this state round-trips through serializeData and loadData.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

class HighlightOverflowStrategy extends BaseOverflowStrategy {

    /**
     * Score gathered since the last frame; atomic so additions and the reset in recordFrame do not
     * lose updates.
     */
    private AtomicInteger frameScore;
    private int maxFrames;
    private int framesAfterPeak;
    transient File garladorDirectory;
    transient File bufferDirectory;

    // The highlight that we're currently in and have saved to disk
    private ScoredRange currentHighlight;
    // The new window that we're going to save if it's better than currentHighlight
    private ScoredRange currentWindow;

    /**
     * One score per frame of the current window, oldest first; eviction keeps its size at most
     * maxFrames.
     */
    private LinkedList<Integer> frameScores;

    private int frameNumber;
    private double maxIntensity;
    // Frames since the intensity last reached its maximum
    private int boringFrameNumber;

    protected HighlightOverflowStrategy(Context context) {
        super(context);
        this.garladorDirectory = CoreUtils.getRootDirectory(context);
    }

    @Override
    public void attachRecording(Recording recording) {
        bufferDirectory = CoreUtils.getExistingDirectory(context, recording.getIdentifier());
        FrameFileRange frameStore = new FrameFileRange(bufferDirectory);
        setFrameStore(frameStore);
        maxFrames = recording.getMaxFrames();
        computeFramesAfterPeak(recording);

        // A -1 to -1 highlight with score 0 means none is saved yet; a window tying at 0 still
        // wins because its start 0 exceeds the highlight end -1.
        currentHighlight = new ScoredRange(-1, -1, 0);
        currentWindow = new ScoredRange(0, 0, 0);

        frameScore = new AtomicInteger(0);
        frameScores = new LinkedList<>();
        maxIntensity = 0;
        boringFrameNumber = 0;
        frameNumber = 0;
    }

    private void computeFramesAfterPeak(Recording recording) {
        // The peak's frame position within a full window, clamped to 1..maxFrames; e.g. peak
        // location 0.75 with 40 frames gives 30, so framesAfterPeak is 10.
        int framesUpToPeak =
                (int) Math.ceil(recording.getPeakLocation() * maxFrames);
        if (framesUpToPeak > maxFrames) {
            framesUpToPeak = maxFrames;
        } else if (framesUpToPeak <= 0) {
            framesUpToPeak = 1;
        }
        this.framesAfterPeak = maxFrames - framesUpToPeak;
    }

    @Override
    public String getName() {
        return OverflowStrategy.HIGHLIGHT.toString();
    }

    @Override
    public JsonObject serializeData(JsonSerializationContext json) {
        JsonObject result = new JsonObject();
        result.addProperty("bufferDirectory", bufferDirectory.getPath());
        result.addProperty("garladorDirectory", garladorDirectory.getPath());
        result.addProperty("maxFrames", maxFrames);
        result.addProperty("framesAfterPeak", framesAfterPeak);
        result.addProperty("curHighlightStart", currentHighlight.start);
        result.addProperty("curHighlightEnd", currentHighlight.end);
        result.addProperty("curHighlightScore", currentHighlight.score);
        result.addProperty("curWindowStart", currentWindow.start);
        result.addProperty("curWindowEnd", currentWindow.end);
        result.addProperty("curWindowScore", currentWindow.score);
        result.addProperty("frameScore", frameScore);
        result.add("frameScores", json.serialize(frameScores));
        result.addProperty("maxIntensity", maxIntensity);
        result.addProperty("frameNumber", frameNumber);
        result.addProperty("boringFrameNumber", boringFrameNumber);
        return result;
    }

    @Override
    public void loadData(JsonObject data) {
        garladorDirectory = new File(data.get("garladorDirectory").getAsString());
        bufferDirectory = new File(data.get("bufferDirectory").getAsString());
        setFrameStore(FrameFileRange.create(bufferDirectory));
        maxFrames = data.get("maxFrames").getAsInt();
        framesAfterPeak = data.get("framesAfterPeak").getAsInt();

        int curHighlightStart = data.get("curHighlightStart").getAsInt();
        int curHighlightEnd = data.get("curHighlightEnd").getAsInt();
        int curHighlightScore = data.get("curHighlightScore").getAsInt();
        currentHighlight = new ScoredRange(curHighlightStart, curHighlightEnd, curHighlightScore);
        int curWindowStart = data.get("curWindowStart").getAsInt();
        int curWindowEnd = data.get("curWindowEnd").getAsInt();
        int curWindowScore = data.get("curWindowScore").getAsInt();
        currentWindow = new ScoredRange(curWindowStart, curWindowEnd, curWindowScore);

        frameNumber = data.get("frameNumber").getAsInt();
        maxIntensity = data.get("maxIntensity").getAsDouble();
        boringFrameNumber = data.get("boringFrameNumber").getAsInt();

        frameScore = new AtomicInteger(data.get("frameScore").getAsInt());

        frameScores = new LinkedList<>();
        JsonElement frames = data.get("frameScores");
        if (frames instanceof JsonArray) {
            Iterator<JsonElement> array = ((JsonArray) frames).iterator();
            while (array.hasNext()) {
                JsonElement elem = array.next();
                int score = elem.getAsInt();
                frameScores.add(score);
            }
        } else {
            // Scores stored as a string such as "[1, 2, 3]".
            String frameScoresText = frames.getAsString();
            StringTokenizer tokenizer = new StringTokenizer(frameScoresText, "[, ]");
            while (tokenizer.hasMoreTokens()) {
                Integer value = Integer.valueOf(tokenizer.nextToken());
                frameScores.add(value);
            }
        }
    }

    @Override
    @NonNull public List<File> getFrameFiles() {
        // Nothing has been recorded yet, so there is no range to list.
        if (frameNumber == 0) {
            return new ArrayList<>();
        }
        // Comparing first lets a better window that no peak has triggered yet replace the
        // highlight; the highlight range is listed, and the window only while no highlight is set.
        updateHighlight();
        FrameFileRange frameStore = (FrameFileRange) getFrameStore();
        frameStore.setWindow(currentHighlight.start, currentHighlight.end);
        frameStore.setFallback(currentWindow.start, currentWindow.end);
        return frameStore.listFrames();
    }

    @Override
    public int getFrameCount() {
        // e.g. after 25 frames with maxFrames 40 this is 25; after 100 frames it is 40.
        return Math.min(frameNumber, maxFrames);
    }

    @Override
    public void addFrame(Frame frame) {
        // Order matters: the frame is saved and scored under frameNumber before eviction reads the
        // new window end, and frameNumber advances last.
        recordFrame(frame);
        evictOldFrames();
        updateIntensity();
        // Equality fires once per peak, exactly framesAfterPeak frames later, when the peak is the
        // framesUpToPeak-th frame of a full window; a new peak resets the count.
        if (boringFrameNumber == framesAfterPeak) {
            updateHighlight();
        }
        frameNumber++;
    }

    private void evictOldFrames() {
        // The frame just leaving a full window, e.g. with maxFrames 40, adding frame 45 targets
        // frame 5; it stays negative until maxFrames frames exist.
        final int frameToDelete = currentWindow.end - maxFrames;
        if (isOutsideHighlight(frameToDelete)) {
            FrameFileRange frameStore = (FrameFileRange) getFrameStore();
            frameStore.deleteFrame(frameToDelete);
        }
        
        // Once frameNumber reaches maxFrames each new frame pushes one out: the oldest score
        // leaves the list and the total, and the start moves past it, to 6 in the example above.
        if (frameNumber >= maxFrames) {
            int score = frameScores.remove(0);
            currentWindow.start = frameToDelete + 1;
            currentWindow.score -= score;
        }
    }

    private boolean isOutsideHighlight(int frameNo) {
        // Negative numbers are never deleted, and frames inside the saved highlight survive
        // eviction until the highlight is replaced.
        return frameNo >= 0 && (frameNo < currentHighlight.start || frameNo > currentHighlight.end);
    }

    private void recordFrame(Frame frame) {
        // Takes and clears the pending score in one step so it is charged to exactly this frame.
        final int newScore = frameScore.getAndSet(0);
        frameScores.add(newScore);
        currentWindow.end = frameNumber;
        currentWindow.score += newScore;
        getFrameStore().addFrame(frame, frameNumber);
    }

    private void updateIntensity() {
        final double intensity = computeIntensity();
        if (intensity >= maxIntensity) {
            maxIntensity = intensity;
            boringFrameNumber = 0;
        } else {
            boringFrameNumber++;
        }
    }

    /**
     * Computes the intensity as a decayed sum of the frame scores, where the
     * latest frame counts fully.
     **/
    private double computeIntensity() {
        double sum = 0;
        // Each older score is weighted by 0.9 raised to the list size minus its index, e.g. for
        // [a, b, c] the sum is a*0.729 + b*0.81 + c.
        for (int i = 0; i < frameScores.size() - 1; i++) {
            sum += frameScores.get(i) * Math.pow(0.9, frameScores.size() - i);
        }

        // recordFrame runs before this, so the list always has at least one score.
        sum += frameScores.get(frameScores.size() - 1);

        return sum;
    }

    private void updateHighlight() {
        // A higher window score wins; a tie wins only when the window starts after the highlight
        // ends, so a later, separate stretch replaces an equal earlier one.
        if (currentWindow.score > currentHighlight.score ||
            (currentWindow.score == currentHighlight.score && currentWindow.start > currentHighlight.end)) {
            deleteCurrentHighlight();
            adoptWindowAsHighlight();
        }
    }

    private void deleteCurrentHighlight() {
        int fromFrame = currentHighlight.start;
        // frames from the window start on belong to the new highlight and are kept
        int toFrame = Math.min(currentHighlight.end, currentWindow.start - 1);

        DebugLogger.logVerbose("Deleting existing highlight from %d to %d", fromFrame, toFrame);

        // e.g. highlight 10..49 and window 30..69 delete frames 10 to 29.
        for (int i = fromFrame; i <= toFrame; i++) {
            FrameFileRange frameStore = (FrameFileRange) getFrameStore();
            frameStore.deleteFrame(i);
        }
    }

    private void adoptWindowAsHighlight() {
        DebugLogger.logVerbose("Setting highlight from %d to %d with score %d",
                currentWindow.start, currentWindow.end, currentWindow.score);
        currentHighlight.end = currentWindow.end;
        currentHighlight.start = currentWindow.start;
        currentHighlight.score = currentWindow.score;
    }

    @Override
    public void registerScoreChange(int newScore) {
        // Adds to the score of the next frame passed to addFrame.
        frameScore.getAndAdd(newScore);
    }

    @Override
    int getRecordingScore() {
        return Math.max(currentHighlight.score, currentWindow.score);
    }

}
