/*
 * Logs every uncaught exception from the thread; a WrappedException is first also passed to the
 * main thread's handler.
 */
package co.garlador.garlador;

import android.os.Looper;

final class WrappedExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (ex instanceof WrappedException) {
            Looper.getMainLooper().getThread().getUncaughtExceptionHandler().uncaughtException(thread, ex);
        }

        DebugLogger.logThrowableOnThread(ex, thread);
    }

}
