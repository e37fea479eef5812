/*
 * Covers how the SDK starts and talks to the ApiServer. It checks session events and the user id,
 * rejection of malformed app configs, Hawk header signing checked against a hand-built HMAC, null
 * Date round-trips, the clock offset taken from a skewed server, and queuing of events the server
 * refused. `awaitEvent` polls the server's event log, and `attributes` and `mac` rebuild the Hawk
 * values independently. Each test gets a fresh server from `setUp`.
 */
package co.garlador.garlador;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import co.garlador.stubs.ApiServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ApiServer server;
    private Application app;

    @Before
    public void setUp() {
        server = ApiServer.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startSendsSessionEventsAndGetsTheUserId() throws Exception {
        // The package's version name is expected to show up in the `session-started` event data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "7.1";
        Garlador garlador = SdkTestSupport.start(server);
        assertSame(garlador, Garlador.getInstance());
        final String[] userId = new String[1];
        garlador.setOnUserIdReceivedListener(new Garlador.OnUserIdReceivedListener() {
            @Override
            public void onUserIdReceived(String id) {
                userId[0] = id;
            }
        });

        // Driving an Activity through setup starts the session, which sends `session-started`.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Map<String, Object> started = awaitEvent("session-started");
        assertEquals("7.1", data(started).get("version"));
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return userId[0] != null;
            }
        }, 10000));
        // The id the listener reports must be the one the server assigned to the device that sent
        // the event.
        assertEquals(server.userIdOf((String) started.get("deviceId")), userId[0]);

        // Pausing and stopping the only Activity ends the session; the end event must carry the
        // same `sessionId` as the start.
        activity.pause().stop();
        assertEquals(data(started).get("sessionId"), data(awaitEvent("session-ended")).get("sessionId"));

        Garlador.submitDebugData("checking in");
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.issues().isEmpty();
            }
        }, 10000));
        assertEquals("checking in", server.issues().get(0).get("text"));
        // The server counted no unauthorized requests, so every request in this flow carried an
        // accepted signature.
        assertEquals(0, server.unauthorized());
    }

    @Test
    public void badAppConfigsMakeStartReturnNullAndTheDeprecatedStartsWork() {
        String good = server.appConfig();
        // Three malformed configs: text that is not Base64, a Base64 string that is not a config,
        // and the good config cut in half. `start` must return null for each.
        String[] bad = {"not base64!", "AAECAwQFBgcICQ==", good.substring(0, good.length() / 2)};
        for (String config : bad) {
            SdkTestSupport.resetSdk();
            assertNull(config, Garlador.start(app, config));
        }
        SdkTestSupport.resetSdk();
        // Uses the overload that takes an events listener and two strings; it sets
        // `legacyListenerSet` on `ShareEventDispatcher`.
        assertNotNull(Garlador.start(app, good, new Garlador.OnEventsReceivedListener() {
            @Override
            public void onEventsReceived(java.util.List<Event> events) {
            }
        }, "Unity", "2.0"));
        assertTrue(ShareEventDispatcher.legacyListenerSet);
    }

    @Test
    public void hawkHeaderSignsTheNormalizedStringAndThePayload() throws Exception {
        HawkAuthHeader hawk = new HawkAuthHeader("id-1", "key-1", MacAlgorithm.HMAC_SHA256);
        String type = "application/vnd.garlador.v2+json";
        // Lower-case method, upper-case host and a query: the expected normalized text uses
        // `POST`, the lower-cased host and the path with its query.
        String header = hawk.buildAuthHeader(URI.create("http://API.Example:8080/events?includeNotifications=false"),
                "post", type, "device-1", new Buffer().writeUtf8("{\"data\":[]}"));
        Map<String, String> a = attributes(header);
        assertEquals("id-1", a.get("id"));
        assertEquals("device-1", a.get("ext"));
        // Payload hash is Base64 of SHA-256 over `hawk.1.payload`, the content type and the body,
        // each followed by a newline.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(("hawk.1.payload\n" + type + "\n{\"data\":[]}\n").getBytes(StandardCharsets.UTF_8)));
        assertEquals(hash, a.get("hash"));
        assertEquals(mac("hawk.1.header\n" + a.get("ts") + "\n" + a.get("nonce")
                + "\nPOST\n/events?includeNotifications=false\napi.example\n443\n" + hash + "\ndevice-1\n"), a.get("mac"));
        // `ts` is in seconds and must be within 5 s of the local clock.
        assertTrue(Math.abs(Long.parseLong(a.get("ts")) - System.currentTimeMillis() / 1000) <= 5);

        // No body and no ext: no hash attribute, and empty hash and ext lines in the signed text.
        a = attributes(hawk.buildAuthHeader(URI.create("https://api.example/shares"), "GET", null, null, null));
        // With no body and no ext, neither attribute is emitted, yet the signed text still ends
        // with their two empty lines.
        assertFalse(a.containsKey("hash") || a.containsKey("ext"));
        assertEquals(mac("hawk.1.header\n" + a.get("ts") + "\n" + a.get("nonce")
                + "\nGET\n/shares\napi.example\n443\n\n\n"), a.get("mac"));

        // The interceptor signs a body that has no media type, and the server takes it.
        ApiServer keyed = new ApiServer("app-1", "id-1", "key-1").listen(0);
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new HawkInterceptorBuilder("id-1", "key-1").setExtra("device-1").build()).build();
            Response response = client.newCall(new Request.Builder().url(keyed.baseUrl() + "/issues")
                    .post(RequestBody.create(null, "{\"text\":\"untyped\"}")).build()).execute();
            assertEquals(200, response.code());
            response.close();
        } finally {
            keyed.stop();
        }
    }

    @Test
    public void aNullDateWrittenAsJsonNullReadsBackAsNull() throws Exception {
        SdkTestSupport.resetSdk();
        Gson gson = DependencyManager.getInstance(app).getGson();
        assertNull(gson.fromJson(gson.toJson(null, Date.class), Date.class));
        DateTypeAdapter adapter = new DateTypeAdapter(new DateTypeAdapterFactory());
        assertNull(adapter.fromJson(adapter.toJson(null)));
    }

    @Test
    public void startFromAnActivityWithAStaleClockSendsTheVersionedSessionStart() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "7.2";
        // The server's clock runs 3600 s ahead; after start, `getTimeOffset` (in ms) must be about
        // 3600 s, within 5 s.
        server.setClockOffset(3600);
        SdkTestSupport.resetSdk();
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        assertNotNull(Garlador.start(host, server.appConfig(), new GarladorConfig().apiUrl(Uri.parse(server.baseUrl()))));
        assertEquals("7.2", data(awaitEvent("session-started")).get("version"));
        assertEquals(3600, HawkAuthHeader.getTimeOffset() / 1000, 5);
    }

    @Test
    public void eventsAnswered5xxAreKeptAndSentWhenTheNetworkReturns() throws Exception {
        // The first events request is answered 503 and the events are kept in the queue file. A
        // connectivity broadcast then causes a resend, after which the file is deleted.
        server.failNextEvents(503);
        // The permission lets the SDK observe network state, so the connectivity broadcast is
        // received.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        SdkTestSupport.start(server);
        Robolectric.buildActivity(Activity.class).setup();
        final File queueFile = new File(app.getFilesDir(), "Garlador/event-queue.json");
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queueFile.exists();
            }
        }, 10000));
        assertTrue(server.events().isEmpty());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitEvent("session-started");
        assertFalse(queueFile.exists());
    }

    /**
     * Keeps the last matching event. The `waitFor` result is ignored; the failure comes from
     * `assertNotNull`, whose message lists the server's requests.
     */
    private Map<String, Object> awaitEvent(final String name) throws Exception {
        final Map<String, Object>[] found = new Map[1];
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Map<String, Object> event : server.events()) {
                    if (name.equals(event.get("event"))) found[0] = event;
                }
                return found[0] != null;
            }
        }, 10000);
        assertNotNull(name + " not received: " + server.requests(), found[0]);
        return found[0];
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> event) {
        return (Map<String, Object>) event.get("eventData");
    }

    /**
     * Header must start with `Hawk `. Each `key="value"` pair is collected, with values taken up
     * to the next quote.
     */
    private static Map<String, String> attributes(String header) {
        assertTrue(header, header.startsWith("Hawk "));
        Map<String, String> map = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) map.put(m.group(1), m.group(2));
        return map;
    }

    /**
     * Reference HMAC-SHA256 with the same key as the header under test, Base64-encoded, to compare
     * with the `mac` attribute.
     */
    private static String mac(String normalized) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("key-1".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8)));
    }
}
