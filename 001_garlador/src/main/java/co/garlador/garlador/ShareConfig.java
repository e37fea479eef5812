/*
 * Provides a fluent builder over the fields of ImmutableShareConfig. Each setter assigns one
 * inherited field and returns this, so calls can be chained. mergeWith produces a new
 * ImmutableShareConfig in which each non-null field of the override config wins over this config's
 * value. The data maps are combined key by key into a new map.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class ShareConfig extends ImmutableShareConfig {
    @Keep
    public ShareConfig () {

    }

    @NonNull
    ImmutableShareConfig mergeWith(@Nullable ShareConfig other) {
        ImmutableShareConfig result = new ImmutableShareConfig();

        // This config's data is copied into a fresh map, so later changes to the result's map do
        // not reach this config's map.
        if (data != null) {
            result.data = new HashMap<>();
            result.data.putAll(data);
        }

        // Without an override, the result copies each field of this config. Data is still a copy.
        if (other == null) {
            result.recordingId = recordingId;
            result.fallbackImage = fallbackImage;
            result.fallbackImageAsset = fallbackImageAsset;
            result.url = url;
            result.strategy = strategy;
            result.message = message;
            result.modalTitle = modalTitle;
            return result;
        }

        result.recordingId = other.recordingId != null ?
                other.recordingId : recordingId;

        result.fallbackImage = other.fallbackImage != null ?
                other.fallbackImage : fallbackImage;

        result.fallbackImageAsset = other.fallbackImageAsset != null ?
                other.fallbackImageAsset : fallbackImageAsset;

        result.url = other.url != null ?
                other.url : url;

        result.strategy = other.strategy != null ?
                other.strategy : strategy;

        result.message = other.message != null ?
                other.message : message;

        // If neither config has data, the result's data stays null.
        if (other.data != null) {
            if (result.data == null) {
                result.data = new HashMap<>();
            }
            // The override's entries are added last, so they win on duplicate keys. For example,
            // {a:1, b:2} merged with {b:3} gives {a:1, b:3}.
            result.data.putAll(other.data);
        }

        result.modalTitle = other.modalTitle != null ?
                other.modalTitle : modalTitle;

        return result;
    }

    // Keep annotation to prevent removal of unused method by Proguard
    @Keep
    public ShareConfig recordingId(@Nullable String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    @Keep
    public ShareConfig message(@Nullable String message) {
        this.message = message;
        return this;
    }

    @Keep
    public ShareConfig fallbackImageAsset(@Nullable String fallbackImageAsset) {
        this.fallbackImageAsset = fallbackImageAsset;
        return this;
    }

    @Keep
    public ShareConfig fallbackImage(@DrawableRes int fallbackImage) {
        this.fallbackImage = fallbackImage;
        return this;
    }

    @Keep
    public ShareConfig url(@Nullable Uri url) {
        this.url = url;
        return this;
    }

    @Keep
    public ShareConfig data(@Nullable Map<String, String> data) {
        // The caller's map is stored as is, so changes the caller makes to it before mergeWith are
        // seen by the merge.
        this.data = data;
        return this;
    }

    @Keep
    public ShareConfig strategy(@NonNull SharingStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    @Keep
    public ShareConfig modalTitle(@Nullable String modalTitle) {
        this.modalTitle = modalTitle;
        return this;
    }
}
