package co.garlador.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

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
        System.setProperty(ExampleRun.APP_CONFIG, server.appConfig());
        System.setProperty(ExampleRun.API_URL, server.baseUrl());

        Result result = new JUnitCore().run(ExampleRun.class);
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
        System.out.println("Issues it received:");
        for (Map<String, Object> issue : server.issues()) {
            System.out.println("  " + issue.get("text"));
        }
        server.stop();
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
