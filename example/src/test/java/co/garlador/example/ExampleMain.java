/*
 * Drives the example outside a device. It starts an ApiServer, puts its config, URL and a share
 * link into system properties, and runs a run class through JUnitCore. It then prints what the
 * server logged: requests, events, opened links, shares, media and issues. The media listing waits
 * for the upload first, and the process exits with a status reflecting the run's outcome.
 */
package co.garlador.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import co.garlador.stubs.ApiServer;

/**
 * Starts the API server stand-in, runs ExampleActivity under Robolectric (ExampleRun) against it,
 * then prints what the stand-in received and answered.
 */
public class ExampleMain {
    public static void main(String[] args) {
        ApiServer server = ApiServer.start(0);
        System.out.println("API server stand-in: " + server.baseUrl() + " (app " + server.appIdentifier() + ")");
        // Values go through system properties because JUnitCore creates the run class itself and
        // passes it no arguments.
        System.setProperty(ExampleRun.APP_CONFIG, server.appConfig());
        System.setProperty(ExampleRun.API_URL, server.baseUrl());
        // A link of a share that another player (user id Fr1endId, share 0042) sent.
        System.setProperty(ExampleRun.SHARE_LINK, "https://brightloop.example/"
                + server.appIdentifier() + "/level/3?_m=Fr1endId0042");

        // Only a first argument equal to `unity` selects `UnityExampleRun`; anything else, or no
        // argument, runs `ExampleRun`.
        boolean unity = args.length > 0 && "unity".equals(args[0]);
        Result result = new JUnitCore().run(unity ? UnityExampleRun.class : ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }

        System.out.println("The stand-in answered:");
        for (String request : server.requests()) {
            System.out.println("  " + request);
        }
        System.out.println("Events it received:");
        for (Map<String, Object> event : server.events()) {
            System.out.println("  " + event.get("event") + " " + event.get("eventData"));
            System.out.println("    from device " + event.get("deviceId") + ", answered referralCode "
                    + server.userIdOf((String) event.get("deviceId")));
        }
        System.out.println("Share links it saw opened:");
        for (Map<String, Object> open : server.opens()) {
            System.out.println("  " + open);
        }
        System.out.println("Shares it received:");
        for (Map<String, Object> share : server.shares()) {
            System.out.println("  " + share);
        }
        // The media upload follows the encoding, which may end after the run (the Unity run shares nothing).
        for (int i = 0; !unity && i < 100 && server.media().isEmpty(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        System.out.println("Media it received:");
        for (Map.Entry<String, ApiServer.Media> media : server.media().entrySet()) {
            byte[] bytes = media.getValue().bytes();
            // Prints at most the first 6 bytes as ASCII; `Math.min` covers shorter payloads.
            System.out.println("  " + media.getKey() + " " + media.getValue().contentType() + ", " + bytes.length
                    + " bytes starting " + new String(bytes, 0, Math.min(6, bytes.length), StandardCharsets.US_ASCII));
        }
        System.out.println("Issues it received:");
        for (Map<String, Object> issue : server.issues()) {
            System.out.println("  " + issue.get("text"));
        }
        server.stop();
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
