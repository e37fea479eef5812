/*
 * Runs shares through the SDK against an ApiServer, with three ACTION_SEND activities registered
 * in setUp. A share starts ShareActivity with the chooser under EXTRA_SHARE_INTENT. nextShare
 * polls the started activities for that intent, targets unpacks the chooser's intents, and answer
 * runs ShareActivity, optionally reports a picked component, then feeds it a result. await polls
 * the server's recorded media and shares, and the events written to heard, while idling the main
 * looper. The tests cover the GIF and link that are shared, mail and messenger filtering under
 * server behaviors, a PNG screenshot, and how each result maps to listener events.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import co.garlador.stubs.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing a recording or a screenshot through the chooser, against the API server stand-in, with
 * three ACTION_SEND targets installed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Package names of the registered send targets; each has one activity, named package +
     * ".SendActivity".
     */
    static final String MAIL = "com.example.mail";
    static final String CHAT = "com.example.messaging";
    static final String PHOTOS = "com.example.photos";

    private ApiServer server;
    private Application app;
    /**
     * Written by the listener that start installs; JUnit makes a new instance for each test, so
     * the list starts empty each time.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String pkg : new String[]{MAIL, CHAT, PHOTOS}) {
            ComponentName component = new ComponentName(pkg, pkg + ".SendActivity");
            pm.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/*");
            filter.addDataType("text/plain");
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the SDK with a listener that writes what it hears into {@link #heard}. */
    Garlador start() {
        // Each of the three share events is written as one word, in the order it is heard.
        return SdkTestSupport.start(server, new GarladorConfig().eventListener(new EventListener() {
            @Override public void shareCompleted() { heard.add("completed"); }
            @Override public void shareDismissed() { heard.add("dismissed"); }
            @Override public void sharePossiblyCompleted() { heard.add("possibly"); }
        }));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Fails the test if the condition is not met within 15 seconds.
        assertTrue(SdkTestSupport.waitFor(condition, 15000));
    }

    Callable<Boolean> received(final int media, final int shares) {
        return new Callable<Boolean>() {
            // Both counts must match exactly, so an extra upload also keeps this false.
            @Override public Boolean call() { return server.media().size() == media && server.shares().size() == shares; }
        };
    }

    Callable<Boolean> heard(final int count) {
        return new Callable<Boolean>() {
            @Override public Boolean call() { return heard.size() == count; }
        };
    }

    static View view(Activity activity, int color) {
        View view = new View(activity);
        // Laid out at 40x30 without a measure pass; the screenshot test expects a PNG of that
        // size.
        view.layout(0, 0, 40, 30);
        view.setBackgroundColor(color);
        return view;
    }

    /** Waits for the next ShareActivity started (choosers that ShareActivity started are skipped). */
    static Intent nextShare() throws Exception {
        // A one-slot array lets the anonymous Callable hand the found intent back out.
        final Intent[] started = new Intent[1];
        await(new Callable<Boolean>() {
            @Override public Boolean call() {
                // getNextStartedActivity removes what it returns, so choosers polled here are gone
                // for later calls.
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null && started[0].hasExtra("EXTRA_SHARE_INTENT");
            }
        });
        return started[0];
    }

    /** The chooser's initial intents and its main intent. */
    static List<Intent> targets(Intent shareActivityIntent) {
        Intent chooser = shareActivityIntent.getParcelableExtra("EXTRA_SHARE_INTENT");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<Intent> list = new ArrayList<>();
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            list.add((Intent) p);
        }
        // The main intent goes last, after the initial intents.
        list.add((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        return list;
    }

    static List<String> packages(List<Intent> intents) {
        List<String> list = new ArrayList<>();
        for (Intent i : intents) {
            list.add(i.getComponent().getPackageName());
        }
        // Sorted so that callers can compare without regard to order; the three names already sort
        // as mail, messaging, photos, which matches MAIL, CHAT, PHOTOS.
        Collections.sort(list);
        return list;
    }

    static byte[] read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** Runs ShareActivity on its intent; the chooser, once picked from if pick is set, answers resultCode. */
    static void answer(Intent shareActivityIntent, String pick, int resultCode) throws Exception {
        // setup runs ShareActivity's lifecycle, during which it starts the chooser for a result.
        Activity shareActivity = Robolectric.buildActivity(ShareActivity.class, shareActivityIntent).setup().get();
        ShadowActivity shadow = shadowOf(shareActivity);
        // Robolectric logs each start in two lists; the share thread may log its start of the
        // ShareActivity in the second one only after the chooser: that entry is skipped.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        if (chooser.hasExtra("EXTRA_SHARE_INTENT")) chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        if (pick != null) {
            // API 35's createChooser keeps the sender under its newer key.
            IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
            // The picked component goes back through the chooser's sender, as a real pick would;
            // idling the main looper delivers it before the result arrives.
            sender.sendIntent(shareActivity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                    new ComponentName(pick, pick + ".SendActivity")), null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // RESULT_OK is heard as completed, RESULT_CANCELED with no pick as dismissed, and
        // RESULT_CANCELED after a pick as possibly completed.
        shadow.receiveResult(chooser, resultCode, null);
    }

    /** Shares, answers the chooser and returns the share's id. */
    static String shareAndAnswer(Garlador garlador, Activity activity, String pick, int resultCode) throws Exception {
        garlador.share(activity);
        Intent started = nextShare();
        answer(started, pick, resultCode);
        // The share id is read from ShareActivity's intent; it is the same id that the selection
        // broadcast carries.
        return started.getStringExtra("EXTRA_SHARE_ID");
    }

    static Map<String, Object> dropping(String strategy, String pkg) {
        Map<String, Object> behavior = new HashMap<>();
        behavior.put("strategy", strategy);
        // A behavior names its strategy and maps one target, keyed as package/activity, to 0; in
        // these tests that target is then left out of the chooser.
        behavior.put("targets", Collections.singletonMap(pkg + "/" + pkg + ".SendActivity", 0));
        return behavior;
    }

    @Test
    public void shareOpensTheChooserWithTheGifAndTheLink() throws Exception {
        final Garlador garlador = start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Three frames, the middle one blue; each is counted and the recorder drained before the
        // next, as awaitRecorder's contract requires before sharing.
        for (int i = 0; i < 3; i++) {
            final int frames = i + 1;
            garlador.captureFrame(view(activity, i == 1 ? Color.BLUE : Color.GREEN), new RecordingConfig().id("rec"), true);
            await(new Callable<Boolean>() {
                @Override public Boolean call() { return garlador.getNumberOfFrames("rec") == frames; }
            });
            SdkTestSupport.awaitRecorder(garlador);
        }
        // The share's own link keeps its escapes: "R&R 3" is one path segment, "Tom&Jerry" one value.
        Uri level = Uri.parse("/levels/R%26R%203?team=Tom%26Jerry");
        garlador.share(activity, new ShareConfig().recordingId("rec").message("Beat my score").url(level));

        Intent started = nextShare();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        List<Intent> targets = targets(started);
        assertEquals(Arrays.asList(MAIL, CHAT, PHOTOS), packages(targets));
        // One GIF is uploaded and one share is recorded.
        await(received(1, 1));
        ApiServer.Media gif = server.media().values().iterator().next();
        assertEquals("image/gif", gif.contentType());
        // The share row points at the uploaded GIF by its media id and keeps the escaped url
        // exactly.
        assertEquals(gif.mediaId(), server.shares().get(0).get("mediaId"));
        assertEquals(level.toString(), server.shares().get(0).get("url"));
        for (Intent target : targets) {
            Uri uri = target.getParcelableExtra(Intent.EXTRA_STREAM);
            // Every target streams, through the SDK's file provider, the same GIF bytes the server
            // received.
            assertEquals("co.garlador.garlador.garlador_file_provider", uri.getAuthority());
            assertEquals("image/gif", target.getType());
            assertArrayEquals(gif.bytes(), read(uri));
            String text = target.getStringExtra(Intent.EXTRA_TEXT);
            // The text is the message, a newline, then the link built from linkBaseUrl and the
            // escaped path.
            assertTrue(text, text.startsWith("Beat my score\n" + garlador.linkBaseUrl + level));
        }
        // The provider answers a query with an OpenableColumns.SIZE equal to the GIF's length in
        // bytes.
        Cursor cursor = app.getContentResolver().query((Uri) targets.get(0).getParcelableExtra(Intent.EXTRA_STREAM), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(gif.bytes().length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        // RESULT_OK with no pick is heard as completed.
        answer(started, null, Activity.RESULT_OK);
        await(heard(1));
        assertEquals("completed", heard.get(0));
    }

    @Test
    public void mailKeepsMailTargetsAndNoMatchFallsBackToAll() throws Exception {
        // The server's link-image behavior drops PHOTOS, its link-gif one CHAT.
        server.setShareBehaviors(Arrays.asList(dropping("link-image", PHOTOS), dropping("link-gif", CHAT)));
        Garlador garlador = start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        garlador.setDefaultShareConfig(new ShareConfig().message("Mail me"));
        // The mail share offers MAIL alone and carries the default config's message.
        garlador.shareToMail(activity);
        garlador.share(activity); // within the debounce: ignored
        Intent mail = nextShare();
        assertEquals(Arrays.asList(MAIL), packages(targets(mail)));
        assertTrue(targets(mail).get(0).getStringExtra(Intent.EXTRA_TEXT).startsWith("Mail me\n"));
        // Runs anything the ignored share might have queued on the share handler, so the null
        // below shows that no second ShareActivity was started.
        shadowOf(garlador.sharingManager.shareHandler.getLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        answer(mail, null, Activity.RESULT_CANCELED);
        await(received(0, 1)); // uploaded after the behaviors were read

        garlador.setDefaultShareConfig(null);
        garlador.shareToMessenger(activity); // no messenger installed: all, less what the server drops
        List<Intent> all = targets(nextShare());
        // CHAT stays and PHOTOS goes, which matches the link-image behavior rather than link-gif.
        assertEquals(Arrays.asList(MAIL, CHAT), packages(all));
        assertTrue(all.get(0).getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out this game I'm playing!\n"));
    }

    @Test
    public void screenshotSharesOneFramePng() throws Exception {
        Garlador garlador = start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 40x30 green view is shared as a single image.
        garlador.shareScreenshot(activity, view(activity, Color.GREEN));
        List<Intent> targets = targets(nextShare());
        await(received(1, 1));
        ApiServer.Media png = server.media().values().iterator().next();
        assertEquals("image/png", png.contentType());
        // The upload decodes to the view's 40x30 size and is green at its centre, (20, 15).
        Bitmap bitmap = BitmapFactory.decodeByteArray(png.bytes(), 0, png.bytes().length);
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        assertEquals(Color.GREEN, bitmap.getPixel(20, 15));
        for (Intent target : targets) {
            assertEquals("image/png", target.getType());
            // Each target streams exactly the uploaded PNG bytes.
            assertArrayEquals(png.bytes(), read((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM)));
        }
    }

    @Test
    public void chooserResultsReachTheListeners() throws Exception {
        final List<String> picked = new ArrayList<>();
        // Collects the share id from each ACTION_SHARE_SELECTED broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { picked.add(intent.getStringExtra("EXTRA_SHARE_ID")); }
        }, new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        Garlador garlador = start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // OK, cancel, and pick-then-cancel give completed, dismissed and possibly, in that order.
        shareAndAnswer(garlador, activity, null, Activity.RESULT_OK);
        shareAndAnswer(garlador, activity, null, Activity.RESULT_CANCELED);
        String first = shareAndAnswer(garlador, activity, MAIL, Activity.RESULT_CANCELED);
        await(heard(3));
        assertEquals(Arrays.asList("completed", "dismissed", "possibly"), heard);

        // Once a ShareListener is set, the next three results are heard under its own method
        // names.
        garlador.setShareListener(new Garlador.ShareListener() {
            @Override public void didPossiblyCompleteShare() { heard.add("didPossiblyComplete"); }
            @Override public void didCompleteShare() { heard.add("didComplete"); }
            @Override public void didDismissShare() { heard.add("didDismiss"); }
        });
        // The same three kinds of result in a new order: pick-then-cancel, cancel, then OK.
        String second = shareAndAnswer(garlador, activity, MAIL, Activity.RESULT_CANCELED);
        shareAndAnswer(garlador, activity, null, Activity.RESULT_CANCELED);
        shareAndAnswer(garlador, activity, null, Activity.RESULT_OK);
        await(heard(6));
        assertEquals(Arrays.asList("didPossiblyComplete", "didDismiss", "didComplete"), heard.subList(3, 6));
        // Each pick's broadcast names its own share.
        assertEquals(Arrays.asList(first, second), picked);
    }
}
