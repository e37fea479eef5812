/*
 * Derives a device id by hashing the Android ID and build serial with SHA-256 and formatting the
 * first 16 bytes of the digest as a UUID string. resetDeviceId swaps in a random UUID held only in
 * this object.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Provides the device identifier, derived from the device's ids unless reset.
 */
class DeviceIdProvider {
    private String deviceId;

    public DeviceIdProvider(Context context) {
        // Computed once at construction; every later read returns this cached value until a reset.
        this.deviceId = computeDeviceId(context);
    }

    /**
     * @return the device ID of this provider
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void resetDeviceId() {
        // The new value is not written anywhere here, so a provider built later computes the
        // hashed id again.
        deviceId = UUID.randomUUID().toString();
    }

    /**
     * Builds a UUID from the SHA-256 hash of the device's raw ids.
     */
    @NonNull
    private String computeDeviceId(Context context) {
        String deviceIds = readRawIds(context);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // When both ids are missing the input is empty, so every such device hashes the same
            // input and gets the same id.
            digest.update(CoreUtils.toUtf8Bytes(deviceIds));

            return bytesToUuid(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new RuntimeException("Invalid JVM", e);
        }
    }

    @NonNull
    @SuppressLint("HardwareIds")
    private String readRawIds(Context context) {
        ContentResolver resolver = context.getContentResolver();

        String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "";
        }

        // Null parts become empty strings, so the concatenation never contains the text "null".
        String serial = Build.SERIAL != null ? Build.SERIAL : "";

        return androidId + serial;
    }

    private String bytesToUuid(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // SHA-256 yields 32 bytes; the two getLong calls consume only the first 16 as the UUID's
        // high and low halves, in ByteBuffer's default big-endian order.
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    @Override
    public String toString() {
        return getDeviceId();
    }
}
