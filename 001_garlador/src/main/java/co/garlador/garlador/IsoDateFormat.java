package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 date format with one instance per thread. Parsing falls back to a
 * UTC pattern and, where supported, an ISO offset pattern.
 */
class IsoDateFormat extends SimpleDateFormat {

    /**
     * Fallback for timestamps ending in a literal Z, read as UTC.
     */
    private final SimpleDateFormat utcFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    private final SimpleDateFormat offsetFormat;

    {
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat format = null;
        try {
            // Pattern letter X throws where it is unsupported, and offsetFormat then stays null.
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
        } catch (IllegalArgumentException iae) {
            // pattern letter X is not supported everywhere; parse without it
        } finally {
            offsetFormat = format;
        }
    }

    private static final ThreadLocal<IsoDateFormat> threadLocal =
            new IsoDateFormatThreadLocal();

    /**
     * The Z pattern writes offsets such as +0200 in the device's default time zone.
     */
    IsoDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        setTimeZone(TimeZone.getDefault());
    }

    /**
     * Gets the thread-local instance of the ISO date format parser / formatter.
     */
    @NonNull
    static IsoDateFormat get() {
        return threadLocal.get();
    }

    @Nullable
    @Override
    public Date parse(@NonNull String source, @NonNull ParsePosition pos) {
        // Each fallback parses from the same pos, because a failed parse leaves the index
        // unchanged.
        Date date = super.parse(source, pos);
        if (date == null) {
            date = utcFormat.parse(source, pos);
        }
        if (date == null && offsetFormat != null) {
            date = offsetFormat.parse(source, pos);
        }
        return date;
    }

    @NonNull
    final String formatIso(Date date) {
        String timestamp = format(date);
        // Example: "...000+0000" becomes "...000Z", and "...000+0200" becomes "...000+02:00".
        if (timestamp.substring(timestamp.length() - 4).equals("0000")) {
            return timestamp.substring(0, timestamp.length() - 5) + "Z";
        } else {
            return timestamp.substring(0, timestamp.length() - 2) + ":" +
                    timestamp.substring(timestamp.length() - 2);
        }
    }

}
