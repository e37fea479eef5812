/*
 * Records a 64x48 View through the SDK and checks the frame files, counts, rates and scores that
 * result. The SDK's static capture handler is fetched by reflection and its looper paused, so
 * frames are captured only when the test moves the clock. record takes the first frame with
 * startRecording and each later one with tick, 100 ms apart, and settle drains the recorder thread
 * and the scheduler after every step.
 */
package co.garlador.garlador;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.garlador.stubs.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private ApiServer server;
    private Garlador garlador;
    private Application app;
    private View view;
    /** The "CaptureScheduler" handler, paused so that each frame is stepped by the test. */
    private Handler scheduler;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(0);
        garlador = SdkTestSupport.start(server);
        app = RuntimeEnvironment.getApplication();
        view = new View(app);
        // Measured and laid out at exactly 64x48; a capture scale of 2 turns this into 32x24
        // frames.
        view.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 64, 48);
        Field field = Recording.class.getDeclaredField("captureHandler");
        field.setAccessible(true);
        // get(null) reads a static field, so the same handler serves every test, and leftover
        // messages from an earlier test are cleared next.
        scheduler = (Handler) field.get(null);
        scheduler.removeCallbacksAndMessages(null);
        shadowOf(scheduler.getLooper()).pause();
    }

    @After
    public void tearDown() {
        // Queued captures are dropped before unpausing, so they cannot run once the looper runs
        // freely.
        scheduler.removeCallbacksAndMessages(null);
        shadowOf(scheduler.getLooper()).unPause();
        server.stop();
    }

    @Test
    public void recordsFramesOfTheViewAsImageFiles() throws Exception {
        garlador.setCaptureMethod(Garlador.CaptureMethod.VIEW, 2);
        // Five frames 100 ms apart, so the measured rate checked below is 1000 / 100 = 10 frames
        // per second.
        record(new RecordingConfig().id("run"), 5, false);
        garlador.stopRecording();
        settle();

        File[] files = framesDir("run").listFiles();
        assertEquals(5, files.length);
        for (File file : files) {
            Bitmap frame = BitmapFactory.decodeFile(file.getPath());
            assertEquals(32, frame.getWidth());
            assertEquals(24, frame.getHeight());
            // Each file is named after its frame index k, and its centre pixel (16, 12) must hold
            // grey(k).
            assertEquals(grey(Integer.parseInt(file.getName())), frame.getPixel(16, 12));
        }
        assertEquals(5, garlador.getNumberOfFrames("run"));
        assertEquals(10, garlador.getFrameRate("run"));
    }

    @Test
    public void overflowStrategiesChooseFramesAtTheirLimit() throws Exception {
        // The default strategy keeps the newest frames: of 0..4 with a limit of 3, frames 2, 3 and
        // 4 remain, so entry i shows grey(i + 2).
        record(new RecordingConfig().id("latest").maxFrames(3), 5, false);
        assertEquals(3, garlador.getNumberOfFrames("latest"));
        List<File> latest = frames("latest");
        for (int i = 0; i < 3; i++) {
            assertEquals(grey(i + 2), BitmapFactory.decodeFile(latest.get(i).getPath()).getPixel(1, 1));
        }

        // TIMELAPSE over 9 frames with a limit of 3 keeps every fourth one: 0, 4 and 8.
        record(new RecordingConfig().id("timelapse").maxFrames(3)
                .overflowStrategy(OverflowStrategy.TIMELAPSE), 9, false);
        // The preview's overlaid last frame lies beside the frames.
        assertTrue(new File(framesDir("timelapse"), "-1").createNewFile());
        assertEquals(Arrays.asList("0", "4", "8"), names(frames("timelapse")));
        assertEquals(3, garlador.getNumberOfFrames("timelapse"));

        // With scored set, frames 3, 4 and 5 each follow a registerScoreChange; HIGHLIGHT keeps
        // exactly those, and the recording's score is their 3 points.
        record(new RecordingConfig().id("highlight").maxFrames(3)
                .overflowStrategy(OverflowStrategy.HIGHLIGHT), 9, true);
        assertEquals(Arrays.asList("3", "4", "5"), names(frames("highlight")));
        assertEquals(3, garlador.getRecordingScore("highlight"));
    }

    @Test
    public void pauseResumesTheRecordingAndStopFinishesIt() throws Exception {
        RecordingConfig clip = new RecordingConfig().id("clip");
        // Two frames, a pause, then a tick that must capture nothing; record then calls
        // startRecording on the same id, which resumes, so the total is 2 + 2 = 4.
        record(clip, 2, false);
        garlador.pauseRecording();
        settle();
        tick();
        record(clip, 2, false);
        assertEquals(4, garlador.getNumberOfFrames("clip"));

        // A finished recording is kept while completed recordings are kept...
        garlador.setKeepCompletedRecordings(true);
        garlador.stopRecording();
        settle();
        record(new RecordingConfig().id("other"), 1, false);
        assertEquals(4, framesDir("clip").listFiles().length);
        // ...and a later start of its id begins a new recording.
        garlador.setKeepCompletedRecordings(false);
        record(clip, 1, false);
        assertEquals(1, garlador.getNumberOfFrames("clip"));
    }

    @Test
    public void deletedRecordingIsGoneAndUnknownIdsFallBack() throws Exception {
        record(new RecordingConfig().id("gone").frameRate(5)
                .overflowStrategy(OverflowStrategy.HIGHLIGHT), 2, false);
        garlador.deleteRecording("gone");
        settle();
        assertFalse(CoreUtils.getExistingDirectory(app, "gone").exists());

        // After deletion the id is unknown: 0 frames, score -1, and a frame rate of 10 rather than
        // the 5 it was configured with.
        assertEquals(0, garlador.getNumberOfFrames("gone"));
        assertEquals(-1, garlador.getRecordingScore("gone"));
        assertEquals(10, garlador.getFrameRate("gone"));
    }

    @Test
    public void savedRecordingKeepsItsSettingsWhenRestored() throws Exception {
        RecordingConfig config = new RecordingConfig().id("saved").frameRate(5).playbackFrameRate(9)
                .maxFrames(7).lastFrameDelay(1500).overflowStrategy(OverflowStrategy.HIGHLIGHT);
        // Captured 100 ms apart, so the measured rate (10) differs from the configured one (5).
        for (int i = 0; i < 3; i++) {
            tick();
            garlador.captureFrame(view, config);
            settle();
        }
        garlador.pauseRecording();
        settle();

        Recording restored = garlador.recorder.store.loadRecording("saved");
        assertEquals(5, restored.getOriginalFrameRate());
        // The original rate is the configured 5; the target is the measured 1000 / 100 = 10.
        assertEquals(10, restored.getTargetFrameRate());
        assertEquals(9, restored.getPlaybackFrameRate());
        assertEquals(7, restored.getMaxFrames());
        assertEquals(1500, restored.getFrameDelay());
        assertEquals("highlight", restored.getOverflowStrategy().getName());
        assertEquals(3, restored.getFrameCount());
    }

    @Test
    public void finishingAnotherRecordingLeavesTheCurrentOneCapturing() throws Exception {
        record(new RecordingConfig().id("kept"), 1, false);
        Recording other = new RecordingConfig().id("other").createRecording(app);
        other.startCapture(view);
        other.finish();
        tick();
        settle();
        // The tick after the other recording finished still captured kept's second frame: 1 + 1 =
        // 2.
        assertEquals(2, garlador.getNumberOfFrames("kept"));
    }

    /** Records frames 100 ms apart; frame k shows grey(k); scored frames 3 to 5 get a point each. */
    private void record(RecordingConfig config, int frames, boolean scored) throws Exception {
        for (int k = 0; k < frames; k++) {
            // The colour is set before the frame is taken, so frame k shows grey(k).
            view.setBackgroundColor(grey(k));
            if (scored && k >= 3 && k <= 5) {
                garlador.registerScoreChange();
            }
            // Frame 0 starts the recording; each later frame comes from the paused scheduler when
            // tick moves the clock 100 ms.
            if (k == 0) {
                garlador.startRecording(view, config);
            } else {
                tick();
            }
            // Drained after every frame, so its capture is done before the clock moves again.
            settle();
        }
    }

    /** Red equals blue: under Robolectric copyPixelsToBuffer gives B,G,R,A, a device R,G,B,A. */
    private static int grey(int k) {
        // Equal red and blue give the same value in either channel order; the largest k used is 8,
        // giving 30 * 8 = 240, within 0..255.
        return Color.rgb(30 * k, 100, 30 * k);
    }

    private void tick() {
        // Runs the scheduler tasks that fall due in the next 100 ms, which is one frame at the
        // spacing used here.
        shadowOf(scheduler.getLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the "Recording" thread's queue, then the scheduler's due tasks, twice over. */
    private void settle() throws Exception {
        // Two passes, so work that one queue posts to the other during the first pass is also run.
        for (int i = 0; i < 2; i++) {
            SdkTestSupport.awaitRecorder(garlador);
            shadowOf(scheduler.getLooper()).idle();
        }
    }

    private File framesDir(String id) {
        return new File(CoreUtils.getExistingDirectory(app, id), "Frames");
    }

    private List<File> frames(String id) {
        return garlador.recorder.findRecording(id).getOverflowStrategy().getFrameFiles();
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }
}
