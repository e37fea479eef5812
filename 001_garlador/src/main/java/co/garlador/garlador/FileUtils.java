/*
 * Static helpers for the library's on-disk storage and background threads. They build a folder
 * tree under the app's private files dir: a root folder holding one subfolder per recording, named
 * by the MD5 hex of its identifier, with a JSON state file and optional media subfolders. Other
 * helpers copy streams, assets and drawables into files named after the sanitized app label, and
 * prune finished recordings by reading each state file. The rest start HandlerThreads that carry
 * the shared uncaught-exception handler, check URIs and referrer strings against fixed patterns,
 * and sort, size or delete files. The root, retry and upload getters call mkdirs on every call, so
 * callers need no setup step.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

final class FileUtils {
    /**
     * Matches eight consecutive id characters; isTrustedUri uses find(), so a longer value
     * containing such a run also passes.
     */
    private static final Pattern idPattern = Pattern.compile("[a-zA-Z0-9-_]{8}");
    /**
     * Matches a referrer made only of an optional utm_source and an optional utm_medium parameter,
     * in that order, joined by an optional '&'; the empty string matches too.
     */
    private static final Pattern utmPattern = Pattern.compile("^(utm_source=[^&]*)?&?(utm_medium=[^&]*)?$");
    /**
     * Hosts whose http or https URIs isTrustedUri accepts without a link id; filled once by the
     * static block below and compared as exact strings with Uri.getHost, so subdomains don't
     * match.
     */
    private static final Set<String> trustedHosts = new HashSet<>();

    static {
        trustedHosts.add("mgcl.co");
        trustedHosts.add("garlador.games");
    }

    /**
     * Attached to each thread made by createHandlerThread. WrappedException instances are first
     * passed to the main thread's own handler; every exception, wrapped or not, then goes to
     * DebugLog.sendThrowable.
     */
    private static final Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Forward wrapped exceptions to the main thread's handler, then report the crash.
            if (ex instanceof WrappedException) {
                Thread.UncaughtExceptionHandler handler = Looper.getMainLooper()
                        .getThread()
                        .getUncaughtExceptionHandler();
                handler.uncaughtException(thread, ex);
            }
            DebugLog.sendThrowable(ex, thread);
        }
    };

    /**
     * Each character is drawn independently from a 64-symbol alphabet with SecureRandom, so each
     * carries 6 bits: length 8 gives 48 bits. Length 0 gives an empty string; a negative length
     * throws from the array allocation.
     */
    public static String randomId(int length) {
        final String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
        Random random = new SecureRandom();
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = alphabet.charAt(random.nextInt(alphabet.length()));
        }
        return new String(chars);
    }

    /**
     * Uses the millisecond value from HawkAuthHeader.currentTime() rather than the system clock
     * read here.
     */
    public static Date currentDate() {
        return new Date(HawkAuthHeader.currentTime());
    }

    public static String currentDateString() {
        return formatDate(currentDate());
    }

    /**
     * A null date gives null rather than throwing. A new IsoDateFormat is built on each call, so
     * concurrent callers share no formatter instance.
     */
    @Nullable
    public static String formatDate(@Nullable Date date) {
        if (date == null) {
            return null;
        }
        return new IsoDateFormat().format(date);
    }

    /**
     * The separator goes before every item except the first, because prefix only becomes the
     * separator after the first pass: ["a","b","c"] with "," gives "a,b,c". A null or empty list
     * gives "", and a null item is appended as "null".
     */
    @NonNull
    public static String join(@Nullable List<String> items, @NonNull String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        String prefix = "";
        for (String item : items) {
            builder.append(prefix);
            builder.append(item);
            prefix = separator;
        }
        return builder.toString();
    }

    /**
     * Hashes the UTF-8 bytes and prints the digest as a positive BigInteger in uppercase hex,
     * zero-padded to 32 digits so digests with leading zero bytes keep full width. The result
     * names each recording's folder.
     */
    static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            BigInteger number = new BigInteger(1, messageDigest);
            return String.format("%032X", number);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            return "0xdeafbeef THIS CANT HAPPEN BUT JAVA SUCKS!";
        }
    }

    /**
     * The mkdirs result is ignored, so the returned File may not exist if creation failed.
     */
    public static File getGarladorDir(Context context) {
        File garladorDir = new File(context.getFilesDir(), "Garlador");
        garladorDir.mkdirs();
        return garladorDir;
    }

    /**
     * Get the recording directory, creating it if needed.
     */
    public static File getRecordingDir(Context context, String recordingIdentifier) {
        return getRecordingDirectory(context, recordingIdentifier, true);
    }

    /**
     * Get the recording directory without creating it.
     */
    public static File peekRecordingDir(Context context, String recordingIdentifier) {
        return getRecordingDirectory(context, recordingIdentifier, false);
    }

    /**
     * Hashing turns any identifier, including one with slashes or spaces, into a fixed
     * 32-character hex folder name, and the same identifier always maps to the same folder.
     */
    private static File getRecordingDirectory(Context context, String recordingIdentifier, boolean makeDirs) {
        File garladorDir = getGarladorDir(context);
        String hashedRecording = md5(recordingIdentifier);
        File recordingDir = new File(garladorDir, hashedRecording);
        if (makeDirs) {
            recordingDir.mkdirs();
        }
        return recordingDir;
    }

    /**
     * Creates and returns the "Frames" subfolder; a null recordingDir gives null.
     */
    public static File getFramesDir(File recordingDir) {
        return getFramesDirectory(recordingDir, true);
    }

    /**
     * Delete a file or a directory with all its contents.
     */
    public static boolean deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            File[] children = directory.listFiles();
            if (children == null) {
                return false;
            }
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        directory.delete();
        return true;
    }

    private static File getFramesDirectory(File recordingDir, boolean makeDirs) {
        if (recordingDir == null) {
            return null;
        }
        File framesDir = new File(recordingDir, "Frames");
        if (makeDirs) {
            framesDir.mkdirs();
        }
        return framesDir;
    }

    /**
     * Only builds the path; nothing is created or read here.
     */
    public static File getRecordingStateFile(File recordingDir) {
        return new File(recordingDir, "recordingState.json");
    }

    /**
     * Goes through getRecordingDir, so the recording folder is created if missing.
     */
    public static File getRecordingStateFileFor(Context context, String recordingIdentifier) {
        return getRecordingStateFile(getRecordingDir(context, recordingIdentifier));
    }

    /**
     * Scans each subfolder of the root, parses its recordingState.json into a generic map, and
     * removes the whole folder when the map has a "dateFinished" key or the file is empty. A
     * missing state file or malformed JSON only logs and leaves the folder. The retry and upload
     * folders sit beside the root, not in it, so they are not scanned.
     */
    public static void deleteCompletedRecordings(Context context) {
        FileFilter filter = new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        };

        File[] files = getGarladorDir(context).listFiles(filter);
        // listFiles returns null on an I/O error or when the root is not a directory; that and an
        // empty root both end the scan.
        if (files == null || files.length == 0) {
            return;
        }

        final Gson gson = new Gson();
        // The anonymous TypeToken subclass captures the generic map type so Gson can build a
        // HashMap without a concrete model class.
        final Type type = new TypeToken<HashMap<String, Object>>() {
        }.getType();

        for (File file : files) {
            final File stateFile = getRecordingStateFile(file);
            JsonReader reader = null;
            try {
                reader = new JsonReader(new FileReader(stateFile));

                final HashMap<String, Object> state = gson.fromJson(reader, type);

                // An empty state file deserializes to null
                if (state == null || state.containsKey("dateFinished")) {
                    deleteRecursively(file);
                }
            } catch (FileNotFoundException e) {
                DebugLog.logWarning("Skipping deletion of %s due to missing state file", file.getPath());
            } catch (JsonParseException e) {
                DebugLog.logWarning("Failed to delete completed recording in %s: %s", file.getPath(), DebugLog.stackTraceToString(e));
            } finally {
                // Runs on every path, including parse failures; closing the JsonReader also closes
                // the FileReader it wraps.
                closeQuietly(reader);
            }
        }
    }

    /**
     * Returns, without creating it, a file in the recording folder or a subfolder, named from the
     * sanitized app label, "-temp" when temporary, then the extension: "My App" with ".mp4" gives
     * "My App-temp.mp4". A failed subfolder creation is only logged and the File is still
     * returned. Repeated calls with the same arguments return the same path.
     */
    @NonNull
    static File createMediaFile(Context context, String recordingIdentifier, @Nullable String subdir, String extension, boolean temporary) {
        File parent = getRecordingDir(context, recordingIdentifier);
        if (subdir != null) {
            parent = new File(parent, subdir);
            if (!parent.exists() && !parent.mkdirs()) {
                DebugLog.logAndRecord("Unable to create recording media directory.");
            }
        }
        String appName = sanitizeFileName(getAppName(context));
        String suffix = temporary ? "-temp" : "";
        return new File(parent, appName + suffix + extension);
    }

    public static File createPngFile(Context context) {
        return createFileWithExtension(context, ".png");
    }

    /**
     * The file sits directly in the root folder and is named after the app label, so calls with
     * the same extension return one path and a later write replaces earlier content; createPngFile
     * and copyAssetFile share it.
     */
    public static File createFileWithExtension(Context context, String extension) {
        String appName = sanitizeFileName(getAppName(context));
        return new File(getGarladorDir(context), appName + extension);
    }

    /**
     * Copies into the upload folder under a name with the current millis inserted before the
     * extension, e.g. "clip.gif" becomes "clip-<millis>.gif". The copy is returned only if its
     * length equals the source length, otherwise null; copyStreamToFile closes the input stream.
     */
    public static File copyForUpload(@NonNull Context context, @NonNull File file) {
        if (!file.exists() || file.length() == 0) {
            DebugLog.logDebug("Refusing to copy non-existent or empty file");
            return null;
        }

        File uploadDir = getUploadDir(context);
        if (!uploadDir.exists()) {
            DebugLog.logDebug("Unable to create upload directory for GIFs");
            return null;
        }

        FileInputStream stream;
        try {
            stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            DebugLog.logWarning("A FileNotFoundException occurred: %s", DebugLog.stackTraceToString(e));
            return null;
        }

        String extension = getExtension(file);
        String fileName = file.getName().replace(extension, "-" + System.currentTimeMillis() + extension);
        File newFile = new File(uploadDir, fileName);
        File copiedFile = copyStreamToFile(stream, newFile);
        return copiedFile != null && copiedFile.length() == file.length() ? copiedFile : null;
    }

    /**
     * Returns the text from the last dot, dot included: "clip.gif" gives ".gif". With no dot,
     * lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
     */
    static String getExtension(File file) {
        return file.getName().substring(file.getName().lastIndexOf("."));
    }

    // Try to sanitize a file name with good effort
    public static String sanitizeFileName(String str) {
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        String sanitizedString = nfdNormalizedString.replaceAll("[^\\p{ASCII}]", "");
        sanitizedString = sanitizedString.replaceAll(": ", " - ");
        sanitizedString = sanitizedString.replaceAll("[^a-zA-Z0-9-_., ]+", "-");
        sanitizedString = sanitizedString.replaceAll("(^[\\s-]+|[\\s-]+$)", "");
        return sanitizedString.length() > 0 ? sanitizedString : "Garlador";
    }

    /**
     * Opens the drawable through the content resolver with an android.resource URI built from its
     * id, then decodes it and re-encodes it as PNG in the root folder. The stream is closed here
     * because saveBitmapAsPng does not close its input. Any IOException is recorded and null is
     * returned.
     */
    public static File getDrawableCopy(Context context, @DrawableRes int resID) {
        Uri resUri = Uri.parse(getResourceUri(resID, context));
        InputStream stream = null;
        File shareableCopy = null;
        try {
            stream = context.getContentResolver().openInputStream(resUri);
            if (stream == null) {
                throw new IOException("Unable to open input stream for drawable");
            }
            shareableCopy = saveBitmapAsPng(stream, context);
        } catch (IOException e) {
            DebugLog.logAndRecord("Failed to get shareable copy of fallback image, got %s (traceback: %s)", e.getMessage(), DebugLog.stackTraceToString(e));
        } finally {
            closeQuietly(stream);
        }
        return shareableCopy;
    }

    /**
     * Keeps the asset's extension: "images/fallback.gif" gives "<app name>.gif" in the root
     * folder. A path with no dot throws StringIndexOutOfBoundsException, which is not caught here.
     * IOException or a failed copy gives null.
     */
    public static File copyAssetFile(Context context, String assetPath) {
        AssetManager assetManager = context.getAssets();
        InputStream stream = null;
        File shareableCopy = null;
        try {
            stream = assetManager.open(assetPath);
            shareableCopy = createFileWithExtension(context, assetPath.substring(assetPath.lastIndexOf('.')));
            shareableCopy = copyStreamToFile(stream, shareableCopy);
        } catch (IOException e) {
            DebugLog.logAndRecord("Failed to get shareable copy of fallback image, got %s (traceback: %s)", e.getMessage(), DebugLog.stackTraceToString(e));
        } finally {
            closeQuietly(stream);
        }
        return shareableCopy;
    }

    /**
     * A sibling of the root folder, not inside it, so deleteCompletedRecordings never scans it.
     */
    public static File getRetryDir(Context context) {
        File retry = new File(context.getFilesDir(), "Garlador-Retry");
        retry.mkdirs();
        return retry;
    }

    /**
     * Also a sibling of the root folder; copyForUpload treats a folder that still doesn't exist
     * after mkdirs as failure.
     */
    public static File getUploadDir(Context context) {
        File upload = new File(context.getFilesDir(), "Garlador-Upload");
        upload.mkdirs();
        return upload;
    }

    /**
     * Prefers the label string resource; with labelRes 0 it uses the literal label. A null
     * nonLocalizedLabel or a missing resource raises a RuntimeException, which is turned into
     * "Garlador".
     */
    public static String getAppName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (RuntimeException e) {
            return "Garlador";
        }
    }

    /**
     * Decodes before opening the output, so an undecodable stream creates no new file. PNG is
     * lossless, so quality 0 does not change the image. The compress result is not checked: the
     * file is returned whenever the output stream opened.
     */
    public static File saveBitmapAsPng(@NonNull InputStream stream, @NonNull Context context) {
        File file = createPngFile(context);
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        if (bitmap == null) {
            DebugLog.logDebug("Unable to decode stream for fallback image");
            return null;
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
        } catch (IOException e) {
            DebugLog.logDebug("Unable to save fallback image");
            return null;
        } finally {
            closeQuietly(fileOutputStream);
        }
        return file;
    }

    /**
     * Copies in 32 KB chunks until read returns -1, then closes both streams whether or not it
     * succeeded, so callers must not reuse the input. Returns a new File for the absolute path, or
     * null on any IOException.
     */
    public static File copyStreamToFile(@NonNull InputStream stream, @NonNull File file) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            byte[] buf = new byte[32768];
            int len;
            while ((len = stream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, len);
            }
            fileOutputStream.flush();
        } catch (IOException e) {
            DebugLog.logWarning("An exception occurred while writing a stream to %s: %s", file.getAbsolutePath(), DebugLog.stackTraceToString(e));
            return null;
        } finally {
            closeQuietly(stream);
            closeQuietly(fileOutputStream);
        }
        return new File(file.getAbsolutePath());
    }

    /**
     * Accepts null and logs an IOException instead of throwing it, so it can sit in finally blocks
     * without replacing an exception already in flight.
     */
    static void closeQuietly(@Nullable Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            DebugLog.logWarning("An exception occurred while closing: %s", DebugLog.stackTraceToString(e));
        }
    }

    public static String getResourceUri(int resId, Context context) {
        String pkgName = context.getPackageName();
        return "android.resource://" + pkgName + File.separator + resId;
    }

    /**
     * getLooper blocks until the started thread has prepared its looper, so start must come first.
     * The handler is attached before any work is posted. The thread keeps running until a caller
     * quits its looper.
     */
    public static Handler createHandlerThread(@NonNull String label) {
        HandlerThread handlerThread = new HandlerThread("Garlador" + label);
        handlerThread.start();
        handlerThread.getLooper().getThread().setUncaughtExceptionHandler(uncaughtHandler);
        return new Handler(handlerThread.getLooper());
    }

    /**
     * Return true if the provided URI is a share link.
     *
     * @param uri An Uri to check.
     * @return True if the url matches the share link patterns.
     */
    static boolean isTrustedUri(@NonNull Uri uri) {
        String scheme = uri.getScheme();
        // http(s) links on the known hosts are always trusted
        if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) &&
                trustedHosts.contains(uri.getHost())) {
            return true;
        }

        // Opaque URIs have no query parameters
        if (uri.isOpaque()) {
            return false;
        }

        try {
            // Otherwise require a valid link id in the '_m' parameter
            String linkId = uri.getQueryParameter("_m");
            // getQueryParameter decodes the value first. Because find() is used, "_m=ab12cd34" and
            // "_m=xx!ab12cd34" both pass.
            return linkId != null && FileUtils.idPattern.matcher(linkId).find();
        } catch (UnsupportedOperationException ex) {
            // UnsupportedOperationException is thrown when the Uri is opaque (mailto link).
            return false;
        }
    }

    /**
     * Return true if the utm params are not the only params.
     */
    static boolean isValidReferrer(String referrer) {
        // Null or "" gives false, and "utm_source=a&utm_medium=b" gives false.
        // "utm_source=a&gclid=x" gives true because the pattern must match the whole string.
        return referrer != null && !referrer.isEmpty() && !FileUtils.utmPattern.matcher(referrer).matches();
    }

    /**
     * Sort a file list in-place based on modified time.
     */
    static List<File> sortByModified(List<File> files, final boolean ascending) {
        // Compares the long timestamps directly instead of subtracting them, which avoids overflow
        // when casting a long difference to int; descending order just flips the sign. The same
        // list instance is returned.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(final File file1, final File file2) {
                final int sign = ascending ? 1 : -1;
                if (file1.lastModified() > file2.lastModified()) {
                    return sign;
                } else if (file1.lastModified() == file2.lastModified()) {
                    return 0;
                } else {
                    return -sign;
                }
            }
        });
        return files;
    }

    /**
     * Delete a file if it exists; returns false if the deletion failed.
     */
    static boolean deleteFile(File file) {
        // From API 26, Files.deleteIfExists returns false when the file is absent, and an
        // IOException, such as a non-empty directory, also ends in false. On older versions an
        // absent file counts as success, and only a failed delete returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return Files.deleteIfExists(Paths.get(file.getPath()));
            } catch (IOException e) {
                DebugLog.logWarning("Unable to delete file: %s\n%s\n%s", file.getAbsolutePath(), e.getMessage(), DebugLog.stackTraceToString(e));
            }
        } else {
            if (file.exists() && !file.delete()) {
                DebugLog.logWarning("Unable to delete file: %s", file.getAbsolutePath());
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the directory size, recursively whilst adding sub-folder sizes
     */
    static long directorySize(File directory) {
        // Adds regular file lengths and recurses into everything else. Any entry that can't be
        // listed, including non-directories, adds 0 because listFiles returns null.
        File[] files = directory.listFiles();
        if (files == null) {
            return 0;
        }
        long length = 0;
        for (File file : files) {
            if (file.isFile()) {
                length += file.length();
            } else {
                length += directorySize(file);
            }
        }
        return length;
    }

    /**
     * Post a runnable to the stored handler, or run it immediately if there is none.
     */
    static void postOrRun(HandlerHolder holder, Runnable runnable) {
        // When a handler is found, the runnable executes later on that handler's thread, so
        // callers cannot rely on it having finished when this returns.
        Handler handler = HandlerHolder.handleRef.get();
        if (handler == null) {
            // If the handler is null, run immediately.
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }


    @Nullable
    static Handler createHandler(String callbackType) {
        Handler handler = null;
        try {
            // new Handler() binds to the calling thread's Looper and throws a RuntimeException on
            // a thread without one; that case is logged and null is returned.
            handler = new Handler();
        } catch (RuntimeException e) {
            DebugLog.logAndRecord("Your %s callbacks won't be called on the same thread that they were set on. Use a HandlerThread if you need your callbacks to be called on the same thread.", callbackType);
        }
        return handler;
    }

    /**
     * Round a value up to a multiple of 16
     */
    static int roundUpTo16(double rawValue) {
        // A fraction rounds up first: 33.9 gives 48, and 32.5 gives 48.
        int value = (int) Math.ceil(rawValue);
        if (value % 16 == 0) return value;
        // Adds the gap to the next multiple: 33 has remainder 1, so 33 + 16 - 1 = 48. Exact
        // multiples such as 32 have already returned unchanged.
        return value + 16 - (value % 16);
    }
}
