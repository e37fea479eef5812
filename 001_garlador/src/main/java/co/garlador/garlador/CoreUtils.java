/*
 * Static helpers shared across the package: they lay out on-disk storage under the app's files
 * directory, move bytes between streams, files, assets and drawables, set up handler threads, and
 * turn incoming share URIs into relative links. Each recording lives in a subdirectory of the root
 * directory, named by the MD5 of its identifier, which holds a state JSON file and a Frames
 * subdirectory. The upload and retry directories sit beside the root, not inside it. The file
 * helpers close the streams they are handed and report failures by logging and returning null
 * rather than throwing. buildShareUri and resolveShareLink apply the same default-host rule.
 */
package co.garlador.garlador;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CoreUtils {

    /**
     * Gson type for HashMap<String, Object>, used to parse each recording's state file in
     * deleteCompletedRecordings.
     */
    private static final Type mapType = new MapTypeToken().getType();
    /**
     * Eight characters from letters, digits, '-' or '_'. It is used with find(), so it also
     * matches inside a longer value.
     */
    private static final Pattern idPattern = Pattern.compile("[a-zA-Z0-9-_]{8}");
    /**
     * Matches an empty string, or a query holding only utm_source and then utm_medium in that
     * order.
     */
    private static final Pattern utmPattern = Pattern.compile("^(utm_source=[^&]*)?&?(utm_medium=[^&]*)?$");
    /**
     * One shared instance, installed on every thread created by createBackgroundHandler.
     */
    private static final Thread.UncaughtExceptionHandler uncaughtHandler = new WrappedExceptionHandler();

    /**
     * Each character is drawn independently from a 64-character alphabet with SecureRandom, so
     * every position carries 6 bits. Length 0 yields an empty string, and a negative length throws
     * NegativeArraySizeException. The alphabet is the character set idPattern accepts, so an
     * 8-character result matches it.
     */
    public static String randomString(int length) {
        String ALPHABET =
                "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
        Random random = new SecureRandom();
        char[] buffer = new char[length];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = ALPHABET.charAt(random.nextInt(ALPHABET.length()));
        }
        return new String(buffer);
    }
    public static Date currentDate() {
        // The clock comes from HawkAuthHeader.currentTime(), so dates built here follow the same
        // time source as that class.
        return new Date(HawkAuthHeader.currentTime());
    }

    public static String currentDateString() {
        return formatDate(currentDate());
    }

    @Nullable
    public static String formatDate(@Nullable Date date) {
        // Null passes through as null; otherwise a new IsoDateFormat is built on each call.
        return (date == null) ? null : new IsoDateFormat().formatIso(date);
    }

    // Kind of like a much slower Android-only version of Guava's Joiner.
    @NonNull
    public static String join(@Nullable Iterable<String> parts, @NonNull String delimiter) {
        // A null iterable gives an empty string. The delimiter goes only between items, because
        // nextDelim starts empty and becomes the delimiter after the first part: ["a","b","c"]
        // with ", " gives "a, b, c". A null element is appended as the text null.
        if (parts == null) return "";
        StringBuilder sb = new StringBuilder();
        String nextDelim = "";
        for (String part : parts) {
            sb.append(nextDelim);
            sb.append(part);
            nextDelim = delimiter;
        }
        return sb.toString();
    }

    /**
     * Hashes the UTF-8 bytes and prints the digest as 32 uppercase hex digits. BigInteger(1, ...)
     * reads the digest as non-negative, and %032X left-pads with zeros, so a digest that begins
     * with a zero byte still yields 32 characters.
     */
    public static String md5(String s) {
        try {
            byte[] sBytes = toUtf8Bytes(s);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(sBytes);
            return String.format("%032X", new BigInteger(1, bytes));
        } catch (NoSuchAlgorithmException ignore) {
            return "0xdeafbeef THIS CANT HAPPEN BUT JAVA SUCKS!";
        }
    }

    @NonNull
    public static byte[] toUtf8Bytes(@NonNull String str) {
        // StandardCharsets exists only from API 19. Older releases look the charset up by name,
        // which declares a checked exception. UTF-8 is required on every Java platform, so that
        // exception is rethrown unchecked.
        if (Build.VERSION.SDK_INT >= 19) {
            return str.getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                return str.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Invalid JVM", e);
            }
        }
    }

    @NonNull
    public static InputStreamReader openUtf8Reader(@NonNull File file) throws FileNotFoundException {
        // The stream is opened before the charset branch, so a missing file throws
        // FileNotFoundException to the caller. The returned reader owns the stream, and closing
        // the reader closes the file.
        InputStream is = new FileInputStream(file);
        if (Build.VERSION.SDK_INT >= 19) {
            return new InputStreamReader(is, StandardCharsets.UTF_8);
        } else {
            try {
                return new InputStreamReader(is, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Invalid JVM", e);
            }
        }
    }

    @NonNull
    public static OutputStreamWriter openUtf8Writer(@NonNull File file) throws FileNotFoundException {
        // FileOutputStream truncates an existing file. The caller must close the returned writer
        // so its buffered characters are flushed.
        OutputStream os = new FileOutputStream(file);
        if (Build.VERSION.SDK_INT >= 19) {
            return new OutputStreamWriter(os, StandardCharsets.UTF_8);
        } else {
            try {
                return new OutputStreamWriter(os, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Invalid JVM", e);
            }
        }
    }

    // The root directory, not any particular recording.
    public static File getRootDirectory(Context context) {
        // The directory lives under the app-private files directory and mkdirs runs on every call.
        // Its result is ignored, so the returned File may not exist if creation failed.
        File rootDir = new File(context.getFilesDir(), "Brightloop");
        rootDir.mkdirs();
        return rootDir;
    }

    // If the directory exists, it will be returned, otherwise it will be created.
    public static File getDirectory(Context context, String identifier) {
        return resolveDirectory(context, identifier, true);
    }

    // Returns the recording directory without creating it.
    public static File getExistingDirectory(Context context, String identifier) {
        return resolveDirectory(context, identifier, false);
    }

    private static File resolveDirectory(Context context, String identifier, boolean create) {
        File rootDirectory = getRootDirectory(context);
        // Hashing gives every identifier a fixed 32-character hex name, whatever characters it
        // contains, and the same identifier always maps to the same directory.
        String identifierHash = md5(identifier);
        File recordingDirectory = new File(rootDirectory, identifierHash);
        // Only getDirectory creates the directory; getExistingDirectory returns the path even when
        // nothing is on disk.
        if (create) recordingDirectory.mkdirs();
        return recordingDirectory;
    }

    public static File getFramesDirectory(File recordingDirectory) {
        // Always asks for creation, so Frames exists afterwards unless mkdirs failed. A null
        // recording directory returns null.
        return resolveFramesDirectory(recordingDirectory, true);
    }

    public static void deleteRecording(File recordingDirectory) {
        // Records how many files and directories were removed, as an attribute of the current
        // debug action.
        DebugLogger.setActionIntAttribute("deleteCount", deleteRecursively(recordingDirectory));
    }

    /**
     * Children are deleted before their parent, since File.delete() fails on a non-empty
     * directory. The result is the number of entries removed: a directory holding two files counts
     * 2 + 1 = 3.
     */
    private static int deleteRecursively(File fileOrDirectory) {
        int deleteCount = 0;
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            // A null listing for a directory means it could not be read. The method returns -1 and
            // does not try to delete the directory itself.
            if (files == null) return -1;
            for (File file : files) {
                int subdeletes = deleteRecursively(file);
                // A child's -1 is counted as 0, so an unreadable subtree does not lower the total.
                deleteCount += subdeletes >= 0 ? subdeletes : 0;
            }
        }

        return deleteCount + (fileOrDirectory.delete() ? 1 : 0);
    }

    // The directory is only created if create is set.
    private static File resolveFramesDirectory(File recordingDirectory, boolean create) {
        // A null recording directory yields null rather than a path relative to the working
        // directory.
        if (recordingDirectory == null) return null;
        File frameDirectory = new File(recordingDirectory, "Frames");
        if (create) frameDirectory.mkdirs();
        return frameDirectory;
    }

    public static File getStateFile(File recordingDirectory) {
        // Only builds the path; nothing is read or created.
        return new File(recordingDirectory, "recordingState.json");
    }

    public static File getRecordingStateFile(Context context, String identifier) {
        // Goes through getDirectory, so asking for the state file creates the recording directory
        // as a side effect.
        return getStateFile(getDirectory(context, identifier));
    }

    public static void deleteCompletedRecordings(Context context) {
        final File rootDirectory = getRootDirectory(context);
        // DirectoryFilter skips plain files in the root, such as those from createMediaFile, so
        // only subdirectories are examined. The upload and retry directories are siblings of the
        // root and are never listed.
        final File[] recordingDirectories = rootDirectory.listFiles(new DirectoryFilter());
        if (recordingDirectories == null || recordingDirectories.length == 0) return;

        Gson gson = new Gson();

        for (File directory : recordingDirectories) {
            File state = getStateFile(directory);
            JsonReader reader = null;
            try {
                reader = new JsonReader(openUtf8Reader(state));
                // The state is read as a generic map. Only the presence of the dateFinished key
                // matters, not its value.
                HashMap<String, Object> completeState = gson.fromJson(reader, mapType);
                // A state that parses to null is removed like a finished one. A state without
                // dateFinished is kept.
                boolean shouldDelete = completeState == null ||
                        completeState.containsKey("dateFinished");
                if (shouldDelete) {
                    deleteRecording(directory);
                }
            } catch (FileNotFoundException e) {
                // A directory without a state file is left in place.
                String path = directory.getPath();
                DebugLogger.logVerbose("Skipping deletion of %s due to missing state file", path);

            } catch (JsonParseException e) {
                // Unparseable state is logged and the directory is kept. Gson wraps read failures
                // in JsonParseException subclasses, so I/O errors raised while parsing also land
                // here.
                String path = directory.getPath();
                String trace = DebugLogger.stackTraceToString(e);
                DebugLogger.logVerbose("Failed to delete completed recording in %s: %s",
                        path, trace);
            } finally {
                // Runs for every directory, even after a failure; closeQuietly accepts the null
                // left when opening failed.
                closeQuietly(reader);
            }
        }
    }

    @NonNull
    static File createRecordingFile(Context context, String identifier, @Nullable String subDirectory,
                                    String extension, boolean isPartial) {
        File directory = getDirectory(context, identifier);
        if (subDirectory != null) {
            directory = new File(directory, subDirectory);
            // A failure to create the subdirectory only logs a warning, and the File is still
            // returned.
            if (!directory.exists() && !directory.mkdirs())
                DebugLogger.logWarning("Unable to create recording media directory.");
        }
        String appName = sanitizeFileName(getAppName(context));
        String partialSuffix = isPartial ? "-temp" : "";
        // The name depends only on the app name and the flags. For example, app "My App" with
        // isPartial true and ".mp4" gives "My App-temp.mp4". The same arguments give the same
        // path, so a later file overwrites an earlier one. The extension must include its own dot.
        return new File(directory, appName + partialSuffix + extension);
    }

    public static File getScreenshotFile(Context context) {
        // Every screenshot uses the same path in the root directory, so each new one replaces the
        // previous one.
        return createMediaFile(context, ".png");
    }

    public static File createMediaFile(Context context, String fileExtension) {
        String appName = sanitizeFileName(getAppName(context));
        return new File(getRootDirectory(context), appName + fileExtension);
    }

    public static File copyToUploadDirectory(@NonNull Context context, @NonNull File originalFile) {
        // Missing and zero-length files both return null before anything is opened.
        if (!originalFile.exists() || originalFile.length() == 0) {
            DebugLogger.logDebug("Refusing to copy non-existent or empty file");
            return null;
        }

        File uploadDirectory = getUploadDirectory(context);
        // getUploadDirectory has already called mkdirs, so a missing directory here means creation
        // failed.
        if (!uploadDirectory.exists()) {
            DebugLogger.logDebug("Unable to create upload directory for GIFs");
            return null;
        }

        InputStream fileInputStream;
        try {
            // Ownership of this stream passes to copyStreamToFile, which closes it whether or not
            // the copy succeeds.
            fileInputStream = new FileInputStream(originalFile);
        } catch (FileNotFoundException e) {
            DebugLogger.logVerbose("A FileNotFoundException occurred: %s", DebugLogger.stackTraceToString(e));
            return null;
        }

        String extension = getFileExtension(originalFile);
        // Inserts the current time in milliseconds before the extension, so "clip.gif" becomes
        // "clip-<millis>.gif" and repeated copies get distinct names. replace acts on every
        // occurrence of the extension text in the name.
        String copiedFileName = originalFile.getName().replace(extension, "-" +
                System.currentTimeMillis() + extension);
        File handleToNewlyCreatedFile = CoreUtils.copyStreamToFile(
                fileInputStream,
                new File(uploadDirectory, copiedFileName));

        // Comparing lengths catches a copy that stopped short, which is then reported as null.
        if (handleToNewlyCreatedFile == null || handleToNewlyCreatedFile.length() != originalFile.length()) {
            return null;
        }
        return handleToNewlyCreatedFile;
    }

    static String getFileExtension(File file) {
        // Returns the text from the last dot onwards, including the dot, so "a.tar.gz" gives
        // ".gz". A name without a dot makes lastIndexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        return file.getName().substring(file.getName().lastIndexOf("."));
    }
    /*
     * Returns a file name that is safe to use on most filesystems.
     *
     * We're generous with what we approve as safe, though; it is primarily
     * aimed at Android.
     */
    public static String sanitizeFileName(String str) {
        // Normalize and remove accents from characters.
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        // NFD splits an accented letter into a base letter and a combining mark. Stripping
        // non-ASCII characters then drops the mark, so "Café" becomes "Cafe". Characters with no
        // ASCII base vanish entirely.
        String normalized = nfdNormalizedString.replaceAll("[^\\p{ASCII}]", "");

        // Replace colons with dash
        String fileName = normalized.replaceAll(": ", " - ");

        // Replace each run of characters outside the allowed set with a dash.
        fileName = fileName.replaceAll("[^a-zA-Z0-9-_.,\u0020]+", "-");

        // Trim whitespace and dashes from both ends.
        fileName = fileName.replaceAll("(^[\\s-]+|[\\s-]+$)", "");

        // Worked through: "Café: Menu/2" becomes "Cafe: Menu/2", then "Cafe - Menu/2", since only
        // a colon followed by a space is rewritten. The slash is then replaced, giving "Cafe -
        // Menu-2". A name made only of disallowed characters ends up empty and falls back to a
        // fixed default.
        if (fileName.length() > 0) return fileName;
        else return "Brightloop";
    }

    public static File copyDrawableToFile(Context context, @DrawableRes int drawableId) {
        // Builds an android.resource URI for the drawable id, so the raw resource bytes can be
        // read through the ContentResolver.
        Uri uri = Uri.parse(CoreUtils.getResourceUri(drawableId, context));
        ContentResolver contentResolver = context.getContentResolver();

        InputStream input = null;

        try {
            input = contentResolver.openInputStream(uri);

            if (input == null) {
                // openInputStream may return null; turning that into an IOException sends it
                // through the same logging path as other failures.
                throw new IOException("Unable to open input stream for drawable");
            }

            // The result is the shared screenshot file written as PNG, or null if decoding or
            // writing failed.
            return saveBitmapToFile(input, context);
        } catch (IOException e) {
            DebugLogger.logWarning(
                    "Failed to get shareable copy of fallback image, got %s (traceback: %s)",
                    e.getMessage(),
                    DebugLogger.stackTraceToString(e)
            );
        } finally {
            // saveBitmapToFile does not close the stream it reads, so it is closed here.
            closeQuietly(input);
        }

        return null;
    }

    public static File copyAssetToFile(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        InputStream stream = null;

        try {
            stream = assetManager.open(path);
            // The extension comes from the asset path's last dot, so "img/fallback.gif" gives
            // ".gif". A path without a dot throws StringIndexOutOfBoundsException, which this
            // catch does not handle.
            File dest = createMediaFile(context, path.substring(path.lastIndexOf('.')));
            return copyStreamToFile(stream, dest);
        } catch (IOException e) {
            DebugLogger.logWarning(
                    "Failed to get shareable copy of fallback image, got %s (traceback: %s)",
                    e.getMessage(),
                    DebugLogger.stackTraceToString(e)
            );
        } finally {
            closeQuietly(stream);
        }

        return null;
    }

    public static File getRetryDirectory(Context context) {
        // Sits beside the root directory under the files directory, so deleteCompletedRecordings
        // never reaches it.
        File retryDirectory = new File(context.getFilesDir(), "Brightloop-Retry");
        retryDirectory.mkdirs();
        return retryDirectory;
    }

    public static File getUploadDirectory(Context context) {
        File uploadDirectory = new File(context.getFilesDir(), "Brightloop-Upload");
        uploadDirectory.mkdirs();
        return uploadDirectory;
    }

    public static String getAppName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // labelRes is 0 when the label is a literal string rather than a resource, and then
            // nonLocalizedLabel is used. A null label or an unknown resource raises a
            // RuntimeException, which returns the fixed fallback name.
            int stringId = applicationInfo.labelRes;
            return stringId == 0
                    ? applicationInfo.nonLocalizedLabel.toString()
                    : context.getString(stringId);
        } catch (RuntimeException e) {
            return "Brightloop";
        }
    }

    public static File saveBitmapToFile(@NonNull InputStream stream,
                                        @NonNull Context context) {
        OutputStream fileOutputStream = null;
        File file = getScreenshotFile(context);

        // Decoding happens before the output file is opened, so undecodable input leaves an
        // existing screenshot untouched. The input stream stays open, and the caller keeps
        // ownership of it.
        Bitmap bitmap = BitmapFactory.decodeStream(stream);

        if (bitmap == null) {
            DebugLogger.setActionAttribute("error", "Unable to decode bitmap stream");
            return null;
        }

        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, fileOutputStream);
        } catch (IOException e) {
            DebugLogger.reportError(e);
            // The path is replaced by null, so the caller sees the write failure.
            file = null;
        } finally {
            closeQuietly(fileOutputStream);
        }

        return file;
    }

    public static File copyStreamToFile(@NonNull InputStream inFile, @NonNull File outFile) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(outFile);
            // Copies in 8096-byte chunks until read returns -1, then flushes.
            byte[] buf = new byte[8096];
            int len;
            while ((len = inFile.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();

        } catch (IOException e) {
            DebugLogger.reportError(e);
            // Null is the only failure signal. Both streams are closed in the finally block in
            // every case, so the caller must not use inFile afterwards.
            outFile = null;

        } finally {
            closeQuietly(inFile);
            closeQuietly(out);
        }
        return outFile;
    }

    /**
     * Null is ignored, and only an IOException from close is swallowed and logged; other
     * exceptions still propagate.
     */
    static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            DebugLogger.logVerbose(
                    "An exception occurred while closing: %s",
                    DebugLogger.stackTraceToString(e)
            );
        }
    }

    public static String getResourceUri(int resourceId, Context context) {
        String packageName = context.getPackageName();
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName +
                File.separator + resourceId;
    }

    @NonNull
    public static Handler createBackgroundHandler(@NonNull String name) {
        HandlerThread handlerThread = new HandlerThread("Brightloop" + name);
        // The thread must be started before getLooper(), which waits until the looper is ready.
        handlerThread.start();
        // The looper's thread is the HandlerThread itself, so the shared handler sends its
        // uncaught exceptions to WrappedExceptionHandler. Nothing here quits the thread.
        handlerThread.getLooper().getThread().setUncaughtExceptionHandler(uncaughtHandler);
        return new Handler(handlerThread.getLooper());
    }

    static boolean hasNonUtmParameters(String query) {
        // True only for a non-empty query that is not made up solely of utm_source followed by
        // utm_medium. "utm_source=a&utm_medium=b" gives false. "utm_medium=b&utm_source=a" gives
        // true because the order is fixed. "x=1" gives true, and null or empty gives false.
        return query != null && !query.isEmpty() && !utmPattern.matcher(query).matches();
    }

    static List<File> sortByModified(List<File> files, boolean reverse) {
        // Sorts the given list in place and returns the same instance. With reverse false, the
        // newest file comes first.
        Collections.sort(files, new FileModifiedComparator(reverse));
        return files;
    }

    static boolean deleteFile(File file) {
        // From API 26, errors arrive as exceptions and are logged with a trace. On that branch a
        // missing file returns false, while the older branch treats a missing file as deleted and
        // returns true. A non-empty directory returns false on both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return Files.deleteIfExists(Paths.get(file.getPath()));
            } catch (IOException exception) {
                DebugLogger.logVerbose("Unable to delete file: %s\n%s\n%s",
                        file.getAbsolutePath(),
                        exception.getMessage(),
                        DebugLogger.stackTraceToString(exception));
                return false;
            }
        } else if (!file.exists() || file.delete()) {
            return true;
        }

        DebugLogger.logVerbose("Unable to delete file: %s", file.getAbsolutePath());
        return false;
    }

    static long getDirectorySize(File directory) {
        // listFiles() returns null for a non-directory or an unreadable one, which counts as size
        // 0.
        File[] subFiles = directory.listFiles();

        if (subFiles != null) {
            long directorySize = 0;
            for (File file : subFiles) {
                if (file.isFile()) {
                    directorySize += file.length();
                } else {
                    // Sums only file lengths, recursing into subdirectories; directory entries
                    // themselves add nothing.
                    directorySize += getDirectorySize(file);
                }
            }
            return directorySize;
        } else {
            return 0;
        }
    }

    static void runOnHandler(@NonNull HandlerHolder holder, @NonNull Runnable runnable) {
        // When the holder yields no handler, the runnable runs synchronously on the calling
        // thread. Otherwise it is queued on the handler's thread and this method returns at once.
        Handler handler = holder.handleRef.get();
        if (handler == null) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    @Nullable
    static Handler createHandlerOrNull(String callbackName) {
        Handler handler = null;
        try {
            // The no-argument Handler binds to the calling thread's Looper and throws a
            // RuntimeException on a thread without one. That case is logged and returns null.
            handler = new Handler();
        } catch (RuntimeException e) {
            String format = "Your %s callbacks won't be called on the same thread that they were " +
                    "set on. Use a HandlerThread if you need your callbacks to be called on the " +
                    "same thread.";
            DebugLogger.logWarning(format, callbackName);
        }
        return handler;
    }

    /**
     * Rounds up a number of pixels to the nearest higher size that is a multiple of 16,
     * e.g. 636 becomes 640, and 875.043 becomes 880.
     */
    static int roundUpTo16(double pixels) {
        // A fraction rounds up first, so 875.043 gives 876 and then 880, and 640.5 gives 656.
        int value = (int) Math.ceil(pixels);

        if (value % 16 == 0) {
            return value;
        } else {
            // Adds the gap to the next multiple: 636 % 16 = 12, so 636 + 16 - 12 = 640.
            return value + 16 - (value % 16);
        }
    }

    static Uri buildShareUri(String path, Resources res) {
        Uri.Builder uriBuilder = new Uri.Builder();

        String host;
        try {
            // NoClassDefFoundError is caught in case the generated R class cannot be loaded; the
            // host is then treated as unset.
            host = res.getString(R.string.garlador_base_url_host);
        } catch (NoClassDefFoundError e) {
            host = null;
        }

        boolean hasCustomDomain = host != null && !host.isEmpty();
        uriBuilder.scheme("https").authority(hasCustomDomain ? host : "brightloop.example");

        // The resource path is used only for a custom host that differs from the default host,
        // ignoring case. With no host, or with the default host, the caller's path is kept.
        boolean useResourcePath = hasCustomDomain && !"brightloop.example".equalsIgnoreCase(host);
        try {
            uriBuilder.path(
                    useResourcePath ? res.getString(R.string.garlador_base_url_path) : path
            );
        } catch (NoClassDefFoundError e) {
            uriBuilder.path(path);
        }

        return uriBuilder.build();
    }

    @Nullable
    static ShareLink resolveShareLink(
            @NonNull Uri baseUri,
            @NonNull Uri shareUri
    ) {
        // Opaque URIs have no hierarchical path or query, so they cannot yield a link.
        if (shareUri.isOpaque()) {
            return null;
        }

        String scheme = shareUri.getScheme();
        List<String> pathToCopy;
        // Web links must match the base host and path prefix. Any other scheme is accepted only
        // with a valid _m marker.
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            pathToCopy = matchPathSegments(baseUri, shareUri);
        } else {
            pathToCopy = getMarkedPathSegments(baseUri, shareUri);
        }
        if (pathToCopy == null) {
            return null;
        }

        StringBuilder pathBuilder = new StringBuilder();
        // No remaining segments gives "/". Otherwise the segments are joined with leading slashes,
        // and a trailing slash in the original path is kept, so [item, 7] gives "/item/7".
        if (pathToCopy.isEmpty()) {
            pathBuilder.append("/");
        } else {
            for (String segment : pathToCopy) {
                pathBuilder.append("/");
                pathBuilder.append(segment);
            }

            if (shareUri.getPath().endsWith("/")) {
                pathBuilder.append("/");
            }
        }

        String query = shareUri.getQuery();
        if (query != null) {
            pathBuilder.append("?").append(query);
        }

        String fragment = shareUri.getFragment();
        if (fragment != null) {
            pathBuilder.append("#").append(fragment);
        }

        // Removes the first _m parameter. If _m was the first parameter, the next one is left
        // starting with "&", so the second replacement turns the first "&" before any "?" into
        // "?". Thus "/a?_m=abc12345&x=1" becomes "/a&x=1" and then "/a?x=1", while
        // "/a?x=1&_m=abc12345" becomes "/a?x=1" directly.
        String link = pathBuilder.toString().replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "")
                .replaceFirst("^([^?]*)&", "$1?");
        // Read from the original URI, so the identifier survives its removal from the link; it is
        // null when absent.
        String identifier = shareUri.getQueryParameter("_m");


        return new ShareLink(link, identifier);
    }

    private static List<String> matchPathSegments(
            @NonNull Uri baseUri,
            @NonNull Uri shareUri
    ) {
        List<String> baseSegments = baseUri.getPathSegments();

        List<String> shareSegments = shareUri.getPathSegments();
        // Ensures shareSegments.get(i) stays in range in the prefix loop below.
        if (shareSegments.size() < baseSegments.size()) {
            return null;
        }

        String shareHost = shareUri.getHost();
        if (shareHost == null) {
            return null;
        }

        // Only the base host or the default host is accepted, compared ignoring case.
        if (!shareHost.equalsIgnoreCase(baseUri.getHost()) &&
                !shareHost.equalsIgnoreCase("brightloop.example")) {
            return null;
        }

        int i = 0;
        // Counts how many leading segments agree with the base path.
        while (i < baseSegments.size() && baseSegments.get(i).equals(shareSegments.get(i))) {
            i++;
        }

        // For a default-host link checked against a custom base host, the prefix count is
        // discarded. Otherwise every base segment must prefix the share path. For example, base
        // path /app with share path /app/item/7 on the same host gives i = 1 and returns [item,
        // 7].
        if (shareHost.equalsIgnoreCase("brightloop.example") &&
                !baseUri.getHost().equalsIgnoreCase("brightloop.example")) {
            // Links on the default host skip only their first path segment.
            i = 1;
        } else if (i != baseSegments.size()) {
            return null;
        }

        return shareSegments.subList(i, shareSegments.size());
    }

    private static List<String> getMarkedPathSegments(
            @NonNull Uri baseUri,
            @NonNull Uri shareUri
    ) {
        String identifier = shareUri.getQueryParameter("_m");
        if (identifier == null) {
            return null;
        }

        Matcher matcher = idPattern.matcher(identifier);
        // find() accepts any run of eight allowed characters, so a longer identifier containing
        // such a run also passes. The whole path is kept, since no base path is stripped.
        return matcher.find() ? shareUri.getPathSegments() : null;
    }

}
