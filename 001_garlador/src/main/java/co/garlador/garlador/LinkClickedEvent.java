package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * An event that is emitted when a link is clicked.
 */
public final class LinkClickedEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private Uri url;
    private ReferralCode referralCode;

    LinkClickedEvent(@NonNull Uri url, @Nullable ReferralCode referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }

    /**
     * The {@link android.net.Uri} representing the clicked link.
     */
    @Keep @NonNull
    public Uri getUrl() {
        return url;
    }

    /**
     * A referral code for the inviting user, or {@code null} if
     * the inviting user does not have a unique referral code.
     */
    @Keep @Nullable
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    /**
     * Locale.ENGLISH keeps the output the same whatever the device locale. The referral code is
     * formatted with toString(true), and "null" is printed when it is absent.
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "LinkClickedEvent(url=\"%s\", referralCode=%s)", getUrl(),
                referralCode != null ? this.referralCode.toString(true) : null);
    }

    // Uri is not serializable, so it is stored as its string form
    private void writeObject(ObjectOutputStream out) {
        try {
            out.writeObject(url.toString());
            out.writeObject(referralCode);
        } catch (Throwable t) {
            rethrow(t);
        }
    }

    /**
     * Must read in the same order writeObject wrote: the URL string first, then the referral code.
     */
    private void readObject(ObjectInputStream in) {
        try {
            url = Uri.parse((String) in.readObject());
            referralCode = (ReferralCode) in.readObject();
        } catch (Throwable t) {
            rethrow(t);
        }
    }

    /**
     * Rethrows any Throwable, including the checked IOException and ClassNotFoundException,
     * without declaring them. writeObject and readObject have no throws clause, so this lets the
     * original exception reach the caller unchanged. The return value is never produced.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
