package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * An identifier for a device, formatted as a UUID string.
 * It is computed from a SHA-256 hash of the device's Android ID and serial number,
 * and can be replaced with a randomly generated one.
 */
class DeviceId {
    private String id;

    public DeviceId(Context context) {
        id = computeId(context);
    }

    public String getId() {
        return id;
    }

    /**
     * Replaces the id with a random UUID that is not derived from the device. A new DeviceId
     * computes the hash-based id again.
     */
    public void regenerateId() {
        id = UUID.randomUUID().toString();
    }

    private String computeId(Context context) {
        String fingerprint = deviceFingerprint(context);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(fingerprint.getBytes());
            // Only the first 16 of the 32 SHA-256 bytes are used, read as two big-endian longs to
            // form the UUID.
            return toUuidString(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            // When SHA-256 is unavailable, getId returns null until regenerateId is called.
            return null;
        }
    }

    private @NonNull @SuppressLint("HardwareIds") String deviceFingerprint(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A missing Android ID or serial becomes an empty string, so the fingerprint is never
        // null.
        if (androidId == null) androidId = "";
        String serial = android.os.Build.SERIAL == null ? "" : android.os.Build.SERIAL;

        return androidId + serial;
    }

    private String toUuidString(byte[] rawMessageDigest) {
        ByteBuffer bb = ByteBuffer.wrap(rawMessageDigest);
        UUID uid = new UUID(bb.getLong(), bb.getLong());
        return uid.toString();
    }

    @Override
    public String toString() {
        return this.getId();
    }
}
