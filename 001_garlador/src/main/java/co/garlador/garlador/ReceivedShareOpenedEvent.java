package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents the opening of a received {@code Garlador} share.
 * <p>
 * Object containing information about the {@code Share} that was opened, when it was opened,
 * whether it was in the first session, and the id of the user that sent the share, if any.
 * </p>
 */
public final class ReceivedShareOpenedEvent extends NotificationEvent implements Serializable {
    /**
     * Keep this value unless the serialized form changes incompatibly; otherwise previously
     * serialized events fail to load.
     */
    private static final long serialVersionUID = 1L;

    private final boolean isFirstSession;
    private final String senderUserId;
    private final Share share;
    private final Date date;

    /**
     * Built by NotificationEventDeserializer, which passes an empty string rather than null when
     * the sender is unknown.
     */
    ReceivedShareOpenedEvent(
            final boolean isFirstSession,
            @NonNull final String senderUserId,
            @Nullable final Share share,
            @NonNull final Date date
    ) {
        this.isFirstSession = isFirstSession;
        this.senderUserId = senderUserId;
        this.share = share;
        // The Date is stored without copying, so later changes to the caller's Date show up in
        // this event.
        this.date = date;
    }

    /**
     * Whether this event happened in the user's first session.
     *
     * @return true if this was the first session
     */
    @Keep
    public boolean isFirstSession() {
        return this.isFirstSession;
    }

    /**
     * The id of the user that sent the share.
     *
     * @return An id of the user, or an empty string
     */
    @Keep
    @NonNull
    public String getSenderUserId() {
        return this.senderUserId;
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
     * Date of when the {@code Share} was opened.
     *
     * @return The date
     */
    @Override
    @Keep
    @NonNull
    public Date getCreatedAt() {
        return this.date;
    }

    /**
     * Returns a human readable string representation of the {@code ReceivedShareOpenedEvent}.
     *
     * @return the string representation of the {@code ReceivedShareOpenedEvent}
     */
    @NonNull
    @Override
    public String toString() {
        // Locale.ENGLISH keeps the output the same on every device locale. A null share prints as
        // "null".
        final DateFormat dateFormat = IsoDateFormat.get();
        return String.format(Locale.ENGLISH,
                "ReceivedShareOpenedEvent(isFirstSession=%s, senderUserId=\"%s\", createdAt=%s, share=%s)",
                this.isFirstSession, this.senderUserId, dateFormat.format(this.date), this.share);

    }
}
