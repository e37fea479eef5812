package co.garlador.garlador;

/**
 * Told by LifecycleCallbacks when the app starts, resumes, pauses and stops.
 */
interface AppLifecycleListener {
    /**
     * The first activity started: the app came to the foreground.
     */
    void onAppStarted();

    void onAppResumed();

    void onAppPaused();

    /**
     * The last started activity stopped: the app went to the background.
     */
    void onAppStopped();
}
