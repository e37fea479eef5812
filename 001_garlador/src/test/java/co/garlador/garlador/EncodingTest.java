package co.garlador.garlador;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import co.garlador.stubs.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Colours: under Robolectric copyPixelsToBuffer gives B,G,R,A, so a frame file (a PNG written by
 * the native library) holds the view's colour with red and blue swapped. GifRecorder reads that
 * frame back through copyPixelsToBuffer, which swaps them again: the GIF holds the view's colours.
 * Checks of frame files and of the preview use colours whose red equals blue.
 */
@RunWith(RobolectricTestRunner.class)
public class EncodingTest {
    private static final int PINK = Color.rgb(200, 30, 100);
    private static final int TEAL = Color.rgb(20, 220, 60);

    private ApiServer server;
    private Application app;
    private Garlador garlador;

    @Before
    public void setUp() {
        server = ApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        garlador = SdkTestSupport.start(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sharedRecordingBecomesGifWithItsColoursAndDelays() throws Exception {
        // Only every third frame feeds the dynamic palette, so TEAL must stand at index 3.
        Recording recording = record("clip", new RecordingConfig().id("clip").lastFrameDelay(500),
                PINK, TEAL, PINK, TEAL);
        ImageReader gif = readGif(share(recording, ImageFormat.GIF));

        assertEquals(4, gif.getNumImages(true));
        int frameDelay = (1000 / recording.getFrameRate() + 5) / 10;
        int[] delays = {frameDelay, frameDelay, frameDelay, 50};
        int[] colours = {PINK, TEAL, PINK, TEAL};
        for (int i = 0; i < 4; i++) {
            assertEquals(Integer.toHexString(colours[i]), Integer.toHexString(gif.read(i).getRGB(20, 15)));
            assertEquals(String.valueOf(delays[i]), delayOf(gif, i));
        }
    }

    @Test
    public void oneFrameRecordingGivesPngAndFixedColorTableIsTheOneWritten() throws Exception {
        Recording still = record("still", new RecordingConfig().id("still").maxFrames(1), Color.MAGENTA);
        Bitmap png = BitmapFactory.decodeFile(share(still, ImageFormat.PNG).getPath());
        assertEquals(Color.MAGENTA, png.getPixel(20, 15));

        garlador.setGifColorTable(GifColorTable.WEB_SAFE);
        Recording snapped = record("snapped", new RecordingConfig().id("snapped"), PINK, PINK);
        ImageReader gif = readGif(share(snapped, ImageFormat.GIF));
        // The nearest web-safe colour of (200, 30, 100); the dynamic table keeps PINK itself.
        assertEquals(Integer.toHexString(Color.rgb(204, 51, 102)),
                Integer.toHexString(gif.read(1).getRGB(20, 15)));
    }

    @Test
    public void previewPlaysTheFramesWithTheirDelays() throws Exception {
        record("prev", new RecordingConfig().id("prev").lastFrameDelay(700), Color.GREEN, Color.MAGENTA);

        PreviewData preview = garlador.getPreviewDataForRecording("prev");
        assertTrue(preview.loadLatch.await(5, TimeUnit.SECONDS));
        PreviewFrame first = preview.getNextFrame();
        PreviewFrame last = preview.getNextFrame();
        assertEquals(2, preview.getNumberOfFrames());
        assertEquals(1000 / preview.getPlaybackFrameRate(), first.delayMs);
        assertEquals(700, last.delayMs);
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(first.path).getPixel(0, 0));
        assertEquals(Color.MAGENTA, BitmapFactory.decodeFile(last.path).getPixel(0, 0));

        final GifImageView view = garlador.renderPreviewOfGif("prev");
        // Decoded ahead: the last frame is shown as the still, the first waits for start().
        waitForDecoded(view);
        view.start();
        waitForDecoded(view);
        assertEquals(Color.GREEN, shownColour(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(first.delayMs - 1));
        assertEquals(Color.GREEN, shownColour(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Color.MAGENTA, shownColour(view));
        // Focus lost and regained within a frame: still one display step queued, not two.
        view.onWindowFocusChanged(false);
        view.onWindowFocusChanged(true);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        assertEquals(main.getNextScheduledTaskTime(), main.getLastScheduledTaskTime());

        // The loader finds the recording's frames gone: nothing left to play.
        preview.loadFrames(Collections.<File>emptyList());
        assertNull(preview.getNextFrame());

        assertNull(garlador.getPreviewDataForRecording("unknown"));
        assertNull(garlador.renderPreviewOfGif("unknown"));
    }

    @Test
    public void previewOfUndecodableFramesLeavesTheDecoderFree() throws Exception {
        Recording recording = record("broken", new RecordingConfig().id("broken"), Color.GREEN, Color.MAGENTA);
        for (File frame : recording.waitAndGetFrames(0)) {
            FileOutputStream out = new FileOutputStream(frame);
            out.write(new byte[]{1, 2, 3});
            out.close();
        }
        GifImageView view = garlador.renderPreviewOfGif("broken");
        final CountDownLatch decoderFree = new CountDownLatch(1);
        view.postToDecoder(new LatchRunnable(decoderFree));
        assertTrue(decoderFree.await(5, TimeUnit.SECONDS));
        view.destroy();
    }

    @Test
    public void restoredRecordingKeepsItsLastFrameOverlay() throws Exception {
        record("overlaid", new RecordingConfig().id("overlaid").lastFrameOverlayAsset("end.png"), Color.GREEN);
        // Capturing another recording saves this one; it is then read back from its state file.
        record("other", new RecordingConfig().id("other"), Color.GREEN);
        FrameOverlay overlay = garlador.recorder.findRecording("overlaid").getFrameOverlay();
        assertEquals("end.png", ((AssetFrameOverlay) overlay).assetPath);
    }

    /** Captures one frame per colour through the public API and returns the recording. */
    private Recording record(final String id, RecordingConfig config, int... colours) throws Exception {
        View view = new View(app);
        view.layout(0, 0, 40, 30);
        for (int i = 0; i < colours.length; i++) {
            // The SDK measures the capture rate on the clock, which stands still unless moved.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            view.setBackgroundColor(colours[i]);
            garlador.captureFrame(view, config, true);
            final int frames = i + 1;
            assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return garlador.getNumberOfFrames(id) == frames;
                }
            }, 5000));
            SdkTestSupport.awaitRecorder(garlador);
        }
        return garlador.recorder.findRecording(id);
    }

    /** Shares the recording as SharingManager does and waits for its media to be uploaded. */
    private File share(final Recording recording, final ImageFormat format) throws Exception {
        garlador.sharingManager.createShareIntent(new ShareConfig().recordingId(recording.getIdentifier()),
                Uri.parse(server.baseUrl()), null, null);
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ApiServer.Media media : server.media().values()) {
                    if (media.mediaId().equals(recording.getFileId())
                            && media.contentType().equals(format.getMimeType())) return true;
                }
                return false;
            }
        }, 10000));
        return format.getMediaFile(app, recording.getIdentifier(), recording.getFileId());
    }

    private static ImageReader readGif(File file) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(file);
        reader.setInput(in);
        return reader;
    }

    private static String delayOf(ImageReader gif, int index) throws Exception {
        IIOMetadataNode tree = (IIOMetadataNode) gif.getImageMetadata(index).getAsTree("javax_imageio_gif_image_1.0");
        return ((IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime");
    }

    /** Waits until the decode thread has a frame ready for the view's next display step. */
    private static void waitForDecoded(final GifImageView view) throws Exception {
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (view.drawLock) {
                    return view.currentDrawable != null && view.getDrawable() != null;
                }
            }
        }, 5000));
    }

    private static int shownColour(GifImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5);
    }
}
