/*
 * Static gateway to the native "garlador" library for GIF encoding and screen-frame capture. A
 * static initializer loads the library once and chooses a NativeBridge; if loading or construction
 * throws any Exception or Error, it logs the failure and uses NoopNativeBridge instead. The
 * native_ methods are the JNI declarations. The package-private static wrappers never call them
 * directly but route every call through the chosen bridge, so callers do not depend on whether
 * loading succeeded.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

class JNI {
    static {
        NativeBridge implementation = null;
        try {
            System.loadLibrary("garlador");
            implementation = new NativeBridge();
        } catch (Exception | Error e) {
            implementation = new NoopNativeBridge();
            DebugLogger.logThrowable(e);
        } finally {
            // Assigning in finally makes the static final field definitely assigned exactly once
            // on every path out of the block.
            nativeBridge = implementation;
        }
    }

    /**
     * Assigned by the static block above; Java allows a blank static final to be assigned by a
     * simple-name assignment in an initializer placed before its declaration.
     */
    private static final NativeBridge nativeBridge;

    /*
       ------------- Native interface --------------
     */
    static native void native_initializeGif(int w, int h, String path, int colorTable);

    static native void native_analyzeGifFrame(byte[] data);

    static native void native_addGifFrame(byte[] data, int frameTimeMs);

    static native boolean native_persistGif();

    /*
       ------------- Methods calling the native methods --------------
     */
    static void initializeGif(int w, int h, String path, int colorTable) {
        // Each wrapper forwards its arguments unchanged to the bridge instance fixed at class
        // load.
        nativeBridge.initializeGif(w, h, path, colorTable);
    }

    static void analyzeGifFrame(byte[] data) {
        nativeBridge.analyzeGifFrame(data);
    }

    static void addGifFrame(byte[] data, int frameTimeMs) {
        nativeBridge.addGifFrame(data, frameTimeMs);
    }

    static boolean persistGif() {
        return nativeBridge.persistGif();
    }

    @Keep
    static void log(String message) {
        DebugLogger.logDebug(message);
    }

    // Screen capturing
    static native boolean native_saveFrame(byte[] data, String directory, int frameNumber);

    static native boolean native_saveFrameFlip(byte[] data, String directory, int frameNumber, boolean flipVertically);

    static native void native_signalCaptureSemaphore();

    static native void native_setRenderThreadInitMethod(Object manager, String method);

    static native void native_initBackgroundCaptureThread();

    static native void native_resetCaptureBuffers();

    static native void native_initializeScreenCapture(double scale);

    static native void native_setUnscaledDimensions(int width, int height);

    @Nullable
    static native byte[] native_readFrame(byte[] data);

    static native int[] native_getSize();

    static native void native_initCapture(double scale, String backend);

    static native void native_initRenderThread();

    static native void native_notifyRenderComplete();

    static native void native_setDebugLogger();

    static native void native_setDebug(boolean debug);

    static boolean saveFrame(byte[] data, String directory, int frameNumber) {
        return nativeBridge.saveFrame(data, directory, frameNumber);
    }

    static boolean saveFrameFlip(byte[] data, String directory, int frameNumber, boolean flipVertically) {
        return nativeBridge.saveFrameFlip(data, directory, frameNumber, flipVertically);
    }

    static void signalCaptureSemaphore() {
        nativeBridge.signalCaptureSemaphore();
    }

    static void setRenderThreadInitMethod(Object manager, String method) {
        nativeBridge.setRenderThreadInitMethod(manager, method);
    }

    static void initBackgroundCaptureThread() {
        nativeBridge.initBackgroundCaptureThread();
    }

    static void resetCaptureBuffers() {
        nativeBridge.resetCaptureBuffers();
    }

    static void initializeScreenCapture(double scale) {
        nativeBridge.initializeScreenCapture(scale);
    }

    static void setUnscaledDimensions(int width, int height) {
        nativeBridge.setUnscaledDimensions(width, height);
    }

    @Nullable
    static byte[] readFrame(byte[] buffer) {
        // Marked nullable, matching native_readFrame, so callers must handle a null frame.
        return nativeBridge.readFrame(buffer);
    }

    static int[] getSize() {
        return nativeBridge.getSize();
    }

    static void initCapture(double scale, String backend) {
        nativeBridge.initCapture(scale, backend);
    }

    static void initRenderThread() {
        nativeBridge.initRenderThread();
    }

    static void notifyRenderComplete() {
        nativeBridge.notifyRenderComplete();
    }

    static void setDebugLogger() {
        nativeBridge.setDebugLogger();
    }

    static void setDebug(boolean debug) {
        nativeBridge.setDebug(debug);
    }
}
