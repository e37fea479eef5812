/*
 * Checks the share list the SDK keeps for a player against the ApiServer. `twoShares` makes two
 * shares and waits until both are stored as submitted and the server holds both. Each test then
 * reads the local list, which `getShares` returns at once, and the refreshed list, which arrives
 * later in the callback. `calls` and `callThreads` are filled by `callback()` and polled through
 * `called()`, so a test awaits `called()` before it reads `calls.get(0)`. Each test gets a fresh
 * server from `setUp` and stops it in `tearDown`.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import co.garlador.stubs.ApiServer;

import static co.garlador.garlador.ShareTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The shares a player made: listed, refreshed from the API server stand-in, and deleted. */
@RunWith(RobolectricTestRunner.class)
public class SharesListTest {
    private ApiServer server;
    /**
     * Each list handed to a callback made by `callback()`, in order of arrival; tests read index 0
     * as the refresh result.
     */
    private final List<List<Share>> calls = new ArrayList<>();
    /**
     * The thread of each callback, kept beside `calls` so a test can assert that delivery happened
     * on the main looper's thread.
     */
    private final List<Thread> callThreads = new ArrayList<>();

    @Before
    public void setUp() {
        server = ApiServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Records both the calling thread and the list, so one callback serves the thread check and
     * the content checks.
     */
    Garlador.ShareCallback callback() {
        return new Garlador.ShareCallback() {
            @Override public void shares(List<Share> shares) {
                callThreads.add(Thread.currentThread());
                calls.add(shares);
            }
        };
    }

    /**
     * Condition for `await`: true once at least one callback has arrived, so `calls.get(0)` is
     * safe afterwards.
     */
    Callable<Boolean> called() {
        return new Callable<Boolean>() {
            @Override public Boolean call() { return !calls.isEmpty(); }
        };
    }

    /** Makes two shares; returns the server's codes once both are stored as submitted. */
    List<String> twoShares(Garlador garlador) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareTest.shareAndAnswer(garlador, activity, null, Activity.RESULT_CANCELED);
        ShareTest.shareAndAnswer(garlador, activity, null, Activity.RESULT_CANCELED);
        // Counts the stored share JSON strings that contain `"isSubmitted":true`. The wait ends
        // only when two local entries are submitted and the server holds two shares, so later
        // reads see a settled state.
        await(new Callable<Boolean>() {
            @Override public Boolean call() {
                int submitted = 0;
                for (String json : DependencyManager.getInstance().getSharedPreferences()
                        .getStringSet("garlador-shares", Collections.<String>emptySet())) {
                    submitted += json.contains("\"isSubmitted\":true") ? 1 : 0;
                }
                return submitted == 2 && server.shares().size() == 2;
            }
        });
        // Codes are collected in the order of `server.shares()`; the tests treat index 1 as the
        // second share and match it to server share 1.
        List<String> codes = new ArrayList<>();
        for (Map<String, Object> share : server.shares()) {
            codes.add((String) share.get("id"));
        }
        return codes;
    }

    /**
     * Keys by referral code string; two shares with the same code would collapse into one key,
     * which the keySet comparisons would expose.
     */
    static Map<String, ShareState> states(List<Share> shares) {
        Map<String, ShareState> states = new HashMap<>();
        for (Share share : shares) {
            states.put(share.getReferralCode().toString(), share.getState());
        }
        return states;
    }

    @Test
    public void getSharesListsTheSharesAndRefreshesThemFromTheServer() throws Exception {
        Garlador garlador = SdkTestSupport.start(server);
        final List<String> codes = twoShares(garlador);
        // The second share's link is opened: the server moves that share on.
        Garlador.handleDeepLink(Uri.parse(garlador.linkBaseUrl + "?_m=" + codes.get(1)));
        await(new Callable<Boolean>() {
            @Override public Boolean call() { return !"sent".equals(server.shares().get(1).get("state")); }
        });

        // The local list comes back synchronously: it still holds both codes, and the second share
        // is still `SENT` because no refresh has landed yet.
        Map<String, ShareState> local = states(garlador.getShares(callback()));
        assertEquals(new HashSet<>(codes), local.keySet());
        assertEquals(ShareState.SENT, local.get(codes.get(1)));
        await(called());
        assertEquals(Looper.getMainLooper().getThread(), callThreads.get(0));
        Map<String, ShareState> refreshed = states(calls.get(0));
        assertEquals(ShareState.SENT, refreshed.get(codes.get(0)));
        assertNotEquals(ShareState.SENT, refreshed.get(codes.get(1)));
        // `getShares(null)` now returns the refreshed states, so the refresh was written back to
        // the local store.
        assertEquals(refreshed, states(garlador.getShares(null)));
    }

    @Test
    public void filterSelectsAndDeleteRemovesOnlyTheMatchingShare() throws Exception {
        Garlador garlador = SdkTestSupport.start(server);
        final List<String> codes = twoShares(garlador);
        Garlador.ShareFilter second = new Garlador.ShareFilter() {
            @Override public boolean accept(Share share) {
                return share.getReferralCode().toString().equals(codes.get(1));
            }
        };
        assertEquals(Collections.singleton(codes.get(1)), states(garlador.getShares(callback(), second)).keySet());
        await(called());
        assertEquals(Collections.singleton(codes.get(1)), states(calls.get(0)).keySet());

        garlador.deleteShares(second);
        // A new start reads the persisted store, so this shows the deletion of the matching share
        // was saved.
        garlador = SdkTestSupport.start(server); // the store read afresh
        assertEquals(Collections.singleton(codes.get(0)), states(garlador.getShares(null)).keySet());
    }

    @Test
    public void serverErrorLeavesTheLocalList() throws Exception {
        Garlador garlador = SdkTestSupport.start(server);
        List<String> codes = twoShares(garlador);
        // With the server down, the refresh fails: the callback gets an empty list and the local
        // list keeps both shares.
        server.stop();
        assertEquals(new HashSet<>(codes), states(garlador.getShares(callback())).keySet());
        await(called());
        assertEquals(Collections.<Share>emptyList(), calls.get(0)); // nothing refreshed, nothing made up
        assertEquals(new HashSet<>(codes), states(garlador.getShares(null)).keySet());
    }
}
