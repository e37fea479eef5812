package co.garlador.example;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.GifImageView;
import co.garlador.garlador.OverflowStrategy;
import co.garlador.garlador.PreviewData;
import co.garlador.garlador.PreviewFrame;
import co.garlador.garlador.RecordingConfig;
import co.garlador.garlador.Share;
import co.garlador.garlador.ShareConfig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric hosts ExampleActivity here, as a device would: ExampleMain runs this class with
 * JUnitCore and passes the stand-in's app config and URL as system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    static final String APP_CONFIG = "example.appConfig";
    static final String API_URL = "example.apiUrl";
    static final String SHARE_LINK = "example.shareLink";

    @Test
    public void run() throws Exception {
        // The host app's version, which its manifest would give.
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).versionName = "1.0";

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_APP_CONFIG, System.getProperty(APP_CONFIG))
                .putExtra(ExampleActivity.EXTRA_API_URL, System.getProperty(API_URL));
        ActivityController<ExampleActivity> activity =
                Robolectric.buildActivity(ExampleActivity.class, intent).setup();

        Garlador garlador = activity.get().garlador;
        System.out.println("Garlador.start returned " + garlador
                + (garlador == Garlador.getInstance() ? ", the same as Garlador.getInstance()" : ""));

        final String[] userId = new String[1];
        garlador.setOnUserIdReceivedListener(new Garlador.OnUserIdReceivedListener() {
            @Override
            public void onUserIdReceived(String id) {
                userId[0] = id;
            }
        });
        assertTrue("no user id", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return userId[0] != null;
            }
        }));
        System.out.println("User id: " + userId[0]);

        Garlador.submitDebugData("Hello from the example app");
        assertTrue("debug data not submitted", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Garlador")) {
                    if (item.msg.contains("Debug data submitted successfully")) return true;
                }
                return false;
            }
        }));
        System.out.println("submitDebugData: the SDK reports the debug data submitted");

        // A friend's share link opens the game: Android starts the Activity with the link as data.
        Intent view = new Intent(intent).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(System.getProperty(SHARE_LINK)));
        System.out.println("Opening the link " + view.getData());
        Robolectric.buildActivity(ExampleActivity.class, view).setup();
        final ExampleLinkListener links = activity.get().links;
        assertTrue("no link callbacks", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return links.callbacks >= 2;
            }
        }));

        // The game records its View: the SDK takes a frame each 100 ms of the clock, which moves on
        // once a frame is in; two points are scored during the third frame.
        final Garlador game = garlador;
        game.startRecording(activity.get().view, new RecordingConfig().id("level-3").maxFrames(5)
                .overflowStrategy(OverflowStrategy.HIGHLIGHT));
        final int[] seen = {0};
        assertTrue("fewer than 5 frames recorded", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int frames = game.getNumberOfFrames("level-3");
                if (frames > seen[0]) {
                    seen[0] = frames;
                    if (frames == 2) game.registerScoreChange(2);
                    // The capture counts its frame before it reads the clock: let the SDK's
                    // recording thread finish it first.
                    shadowOf(looperOf("BrightloopRecording")).idle();
                    ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                }
                return frames >= 5;
            }
        }));
        game.stopRecording();
        System.out.println("Recording level-3: " + game.getNumberOfFrames("level-3") + " frames, score "
                + game.getRecordingScore("level-3") + ", " + game.getFrameRate("level-3") + " fps");

        // The player shares the recording: the SDK uploads it and its share to the stand-in, and its
        // ShareActivity opens the system chooser over ACTION_SEND intents that carry the GIF.
        game.share(activity.get(), new ShareConfig().recordingId("level-3").message("Beat my score on level 3!"));
        final Intent[] shareActivity = new Intent[1];
        assertTrue("no chooser", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shareActivity[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return shareActivity[0] != null && shareActivity[0].hasExtra("EXTRA_SHARE_INTENT");
            }
        }));
        Intent chooser = shareActivity[0].getParcelableExtra("EXTRA_SHARE_INTENT");
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        System.out.println("Share: " + shareActivity[0].getComponent().getShortClassName() + " opens the chooser \""
                + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\": " + send.getAction() + " " + send.getType());
        System.out.println("  URI:  " + send.getParcelableExtra(Intent.EXTRA_STREAM));
        System.out.println("  text: " + text.substring(0, text.indexOf('\n')));
        System.out.println("  link: " + text.substring(text.indexOf('\n') + 1));

        // The player's shares: the local list at once, then refreshed from the stand-in.
        final List<Share> refreshed = new ArrayList<>();
        final Garlador.ShareCallback callback = new Garlador.ShareCallback() {
            @Override
            public void shares(List<Share> shares) {
                refreshed.addAll(shares);
            }
        };
        assertTrue("share not listed", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !game.getShares(callback).isEmpty();
            }
        }));
        assertTrue("shares not refreshed", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refreshed.isEmpty();
            }
        }));
        System.out.println("getShares: the stand-in returns " + refreshed.size() + " share(s)");
        for (Share share : refreshed) {
            System.out.println("  " + share);
        }

        // The share made the recording's GIF (no hardware video encoder here, so no MP4), in the
        // recording's folder beside its frames.
        PreviewData preview = game.getPreviewDataForRecording("level-3");
        // getNextFrame waits for the preview's loading before it wraps around to the first frame:
        // the frames of the second round carry their final delays.
        for (int i = 0; i < preview.getNumberOfFrames(); i++) {
            preview.getNextFrame();
        }
        List<PreviewFrame> frames = new ArrayList<>();
        for (int i = 0; i < preview.getNumberOfFrames(); i++) {
            frames.add(preview.getNextFrame());
        }
        final File recordingDir = new File(frames.get(0).path).getParentFile().getParentFile();
        final File[] gif = new File[1];
        assertTrue("no GIF", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                gif[0] = findGif(recordingDir);
                return gif[0] != null;
            }
        }));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif[0]));
        System.out.println("GIF made from the recording: " + gif[0] + " (" + gif[0].length() + " bytes, "
                + reader.getWidth(0) + "x" + reader.getHeight(0) + ", " + reader.getNumImages(true) + " frames)");

        // Its preview: the recording's frames, each with how long it is shown, played by a view.
        System.out.println("Preview of level-3: " + frames.size() + " frames");
        for (PreviewFrame frame : frames) {
            System.out.println("  " + frame.path + ", " + frame.delayMs + " ms");
        }
        final GifImageView player = game.renderPreviewOfGif("level-3");
        player.start();
        // The clock moves on 10 ms a step while the view swaps in each frame after its delay.
        final Drawable[] shown = new Drawable[1];
        final int[] changes = {0};
        assertTrue("preview does not play", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (player.getDrawable() != shown[0]) {
                    shown[0] = player.getDrawable();
                    changes[0]++;
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                return changes[0] > player.getNumberOfFrames();
            }
        }));
        System.out.println("renderPreviewOfGif: a GifImageView of " + player.getNumberOfFrames()
                + " frames; after start() it showed " + changes[0] + " frames in turn, playing: "
                + player.isRunning());
        player.destroy();

        activity.pause().stop().destroy();
    }

    /** The finished GIF in a folder (an encoder writes a "-temp" file first). */
    private static File findGif(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File file : files) {
            File found = file.isDirectory() ? findGif(file)
                    : file.getName().endsWith(".gif") && !file.getName().endsWith("-temp.gif") ? file : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The looper of the SDK's background thread of that name. */
    private static Looper looperOf(String thread) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(thread)) return looper;
        }
        throw new AssertionError("no thread " + thread);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return true;
    }
}
