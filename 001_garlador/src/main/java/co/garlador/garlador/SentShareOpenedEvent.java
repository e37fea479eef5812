package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents the opening of a {@code Garlador} share that the user has sent.
 * <p>
 * Object containing information about the {@code Share} that was opened.
 * </p>
 */
public final class SentShareOpenedEvent extends NotificationEvent implements Serializable {
    /**
     * Keep this value unless the serialized form changes incompatibly; otherwise previously
     * serialized events fail to load.
     */
    private static final long serialVersionUID = 1;

    private final boolean isFirstSession;
    private final String receiverUserId;
    private final Share share;
    private final Date date;

    /**
     * Built by NotificationEventDeserializer, which passes an empty string rather than null when
     * the receiver is unknown.
     */
    SentShareOpenedEvent(
            final boolean isFirstSession,
            @NonNull final String receiverUserId,
            @Nullable final Share share,
            @NonNull final Date date
    ) {
        this.isFirstSession = isFirstSession;
        this.receiverUserId = receiverUserId;
        this.share = share;
        // The Date is stored without copying, so later changes to the caller's Date show up in
        // this event.
        this.date = date;
    }

    /**
     * The {@code Share} object that was opened.
     *
     * @return The {@link Share} object, if any.
     */
    @Nullable
    @Keep
    public Share getShare() {
        return this.share;
    }

    /**
     * The id of the user that opened the share.
     *
     * @return An id of the user, or an empty string
     */
    @NonNull
    @Keep
    public String getReceiverUserId() {
        return this.receiverUserId;
    }

    /**
     * Whether the share was opened in the receiver's first session.
     *
     * @return true if this was the first session
     */
    @Keep
    public boolean isFirstSession() {
        return this.isFirstSession;
    }

    /**
     * The {@code SentShareOpenedEvent} date
     *
     * @return the date object
     */
    @Override
    @Keep
    @NonNull
    public Date getCreatedAt() {
        return this.date;
    }

    /**
     * @return A human readable string representation of the {@code SentShareOpenedEvent} object.
     */
    @NonNull
    @Override
    public String toString() {
        // Locale.ENGLISH keeps the output the same on every device locale. A null share prints as
        // "null".
        final DateFormat dateFormat = IsoDateFormat.get();
        return String.format(Locale.ENGLISH,
                "SentShareOpenedEvent(isFirstSession=%s, receiverUserId=\"%s\", createdAt=%s, share=%s)",
                this.isFirstSession, this.receiverUserId, dateFormat.format(this.date), this.share);
    }
}
