/*
 * Runs the SDK under Robolectric against a stub ApiServer that is started anew for each test. The
 * first test has one device upload a share and another device open its link, then checks what
 * listeners on both devices receive. The second replays an install referrer that arrives before
 * start. The third checks when the user id listener fires. The helper newDevice clears the SDK's
 * singletons and preferences between starts, so each start acts like a separate device.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import co.garlador.stubs.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private ApiServer server;

    @Before
    public void setUp() {
        // config() points the SDK's apiUrl at this server's baseUrl.
        server = ApiServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void shareLinkOfDeviceAOpenedOnDeviceBReachesBothListeners() throws Exception {
        final Recorder a = new Recorder();
        Garlador sdkA = SdkTestSupport.start(server, config(a));
        Share share = new Share(Uri.parse("/level/3"), null,
                DependencyManager.getInstance().getReferralTracker().getReferralCode());
        sdkA.client.uploadShare(share);
        // Set after the upload; the last test shows the listener fires at once when the id is
        // already known, so this order can't miss it.
        sdkA.setOnUserIdReceivedListener(a);
        await(a.userIds, 1);
        String userA = a.userIds.get(0);
        // The link is built from the SDK's link base host and path, so device B's start accepts it
        // as a share link.
        Uri link = share.buildUrl(sdkA.linkBaseUrl.getHost(), sdkA.linkBaseUrl.getPath());

        // Device B: the game is opened from the link.
        Recorder b = new Recorder();
        // A new identity for B, and an Activity whose intent is a VIEW of A's link.
        start(newDevice(true, new Intent(Intent.ACTION_VIEW, link)), b);
        // Two events are expected: LinkClickedEvent and ReceivedShareOpenedEvent; first() looks
        // each up by type, so their order doesn't matter.
        await(b.events, 2);
        LinkClickedEvent clicked = b.first(LinkClickedEvent.class);
        assertEquals(userA, clicked.getReferralCode().getUserId());
        assertEquals(share.getShareId(), clicked.getReferralCode().getShareId());
        assertEquals("/level/3", clicked.getUrl().getPath());
        assertEquals(userA, b.first(ReceivedShareOpenedEvent.class).getSenderUserId());

        // Device A opens the game again: the answer to its events tells of the open.
        start(newDevice(false, new Intent()), a);
        // newId is false, so A keeps its identity and the server's answer can tell A that its
        // share was opened.
        await(a.events, 1);
        SentShareOpenedEvent opened = a.first(SentShareOpenedEvent.class);
        // The receiver reported to A must be the opener the stub server recorded.
        assertEquals(server.opens().get(0).get("openerUserId"), opened.getReceiverUserId());
        assertEquals(share.getShareId(), opened.getShare().getReferralCode().getShareId());
    }

    @Test
    public void installReferrerBeforeStartIsReplayedOnceAndOtherLinksAreIgnored() throws Exception {
        SdkTestSupport.resetSdk();
        ReferralReceiver receiver = new ReferralReceiver();
        Context app = RuntimeEnvironment.getApplication();
        // The _m value splits as ReferralTracker.resolveCode does: the first 8 characters
        // "abcdefgh" are the user id and "1234" is the share id.
        receiver.onReceive(app, referrer("_m=abcdefgh1234&utm_source=x"));
        // Only utm parameters: not a link, so it must not replace the one kept above.
        receiver.onReceive(app, referrer("utm_source=x&utm_medium=y"));
        Recorder listener = new Recorder();
        start(app, listener);
        await(listener.events, 1);
        ReferralCode code = listener.first(LinkClickedEvent.class).getReferralCode();
        assertEquals("abcdefgh", code.getUserId());
        assertEquals("1234", code.getShareId());

        // A second start must not replay the referrer again.
        start(app, listener);
        // False because the host isn't the SDK's link base.
        assertFalse(Garlador.handleDeepLink(
                Uri.parse("https://elsewhere.example/level/3?_m=abcdefgh1234")));
        ShadowLooper.idleMainLooper();
        // After the posted work on the main looper has run, still one event: neither the second
        // start nor the foreign link added any.
        assertEquals(1, listener.events.size());
    }

    @Test
    public void userIdListenerFiresOnceAndAtOnceWhenTheIdIsKnown() throws Exception {
        Recorder first = new Recorder();
        Garlador sdk = SdkTestSupport.start(server, config(first));
        sdk.setOnUserIdReceivedListener(first);
        // Two answers of POST /events, each carrying the user id.
        Uri link = Uri.parse(sdk.linkBaseUrl + "/level/3?_m=abcdefgh1234");
        Garlador.handleDeepLink(link);
        Garlador.handleDeepLink(link);
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.events().size() >= 2;
            }
        }, 10000));
        final CountDownLatch answered = new CountDownLatch(1);
        // Waits for a task posted through the client to run; the main looper is then idled so that
        // listener calls posted there run before userIds is checked.
        sdk.client.post(new Runnable() {
            @Override
            public void run() {
                answered.countDown();
            }
        });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        String userId = server.userIdOf((String) server.events().get(0).get("deviceId"));
        // Exactly one entry, although two answers carried the user id.
        assertEquals(Collections.singletonList(userId), first.userIds);

        Recorder later = new Recorder();
        sdk.setOnUserIdReceivedListener(later);
        // A listener set after the id is known receives it during registration, with no waiting.
        assertEquals(Collections.singletonList(userId), later.userIds);
    }

    /** Records what the SDK reports to the host app, in order. */
    static final class Recorder extends EventListener implements Garlador.OnUserIdReceivedListener {
        /**
         * Copy-on-write lists let await() read sizes while callbacks add entries.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();
        final List<String> userIds = new CopyOnWriteArrayList<>();

        @Override
        public void linkClicked(LinkClickedEvent event) {
            events.add(event);
        }

        @Override
        public void sentShareOpened(SentShareOpenedEvent event) {
            events.add(event);
        }

        @Override
        public void receivedShareOpened(ReceivedShareOpenedEvent event) {
            events.add(event);
        }

        @Override
        public void onUserIdReceived(String userId) {
            userIds.add(userId);
        }

        <T> T first(Class<T> type) {
            // Returns the earliest event of the type, failing with the whole list when none is
            // found.
            for (Object event : events) {
                if (type.isInstance(event)) return type.cast(event);
            }
            throw new AssertionError("no " + type.getSimpleName() + " in " + events);
        }
    }

    private GarladorConfig config(Recorder listener) {
        return new GarladorConfig().eventListener(listener).apiUrl(Uri.parse(server.baseUrl()));
    }

    private Garlador start(Context context, Recorder listener) {
        return Garlador.start(context, server.appConfig(), config(listener));
    }

    /**
     * Another start of the game on a device with storage of its own: the SDK's singletons and
     * preferences cleared, a new device id when asked. Gives the Activity the game starts from.
     */
    private static Activity newDevice(boolean newId, Intent intent) {
        SdkTestSupport.resetSdk();
        // commit() writes the cleared preferences before the Activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("garlador-shared-preferences",
                Context.MODE_PRIVATE).edit().clear().commit();
        if (newId) Garlador.resetIdentity();
        return Robolectric.buildActivity(Activity.class, intent).create().get();
    }

    private static Intent referrer(String referrer) {
        // The broadcast ReferralReceiver handles, with the query string in the "referrer" extra.
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
    }

    private static void await(final List<?> list, final int size) throws Exception {
        // Polls for up to 10 seconds; the failure message includes the list's contents.
        assertTrue("waited for " + size + " in " + list, SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.size() >= size;
            }
        }, 10000));
    }
}
