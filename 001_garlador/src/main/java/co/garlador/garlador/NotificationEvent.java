package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Date;

/**
 * A notification from the server about a share, built by NotificationEventDeserializer.
 */
public abstract class NotificationEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private Date createdAt;

    /**
     * When the notification was created.
     *
     * @return the date, or null if none was set
     */
    @Keep
    @Nullable
    public Date getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(@Nullable Date createdAt) {
        this.createdAt = createdAt;
    }
}
