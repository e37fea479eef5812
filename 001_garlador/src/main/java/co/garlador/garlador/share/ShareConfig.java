package co.garlador.garlador.share;

import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;

/**
 * Settings for one share, filled in through Builder. Unset strings and the share stay null, and
 * unset drawable ids stay 0.
 */
public class ShareConfig {
    String recordingId;
    String fallbackImageUrl;
    @DrawableRes int lastFrameOverlay;
    @DrawableRes int fallbackImage;
    Share share;

    @Keep
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Wraps a single ShareConfig instance. build() returns that same instance, so setters called
     * after build() change a config that was already returned.
     */
    public static class Builder {
        private ShareConfig config;

        /**
         * Package-private, so callers outside the package use ShareConfig.builder().
         */
        Builder() {
            config = new ShareConfig();
        }

        /**
         * Drawable to be overlaid on top of the last frame of the GIF.
         *
         * @param lastFrameOverlay drawable to be overlaid on top of the last frame of the GIF
         * @return builder
         */
        @Keep
        public Builder lastFrameOverlay(@DrawableRes int lastFrameOverlay) {
            this.config.lastFrameOverlay = lastFrameOverlay;
            return this;
        }

        /**
         * Id of the recording to share
         *
         * @param id the recording id
         * @return builder
         */
        @Keep
        public Builder recordingId(String id) {
            this.config.recordingId = id;
            return this;
        }

        /**
         * Image URL to fall back to instead of the GIF.
         *
         * @param url the URL of the image to fall back to
         * @return builder
         */
        @Keep
        public Builder fallbackImageUrl(String url) {
            this.config.fallbackImageUrl = url;
            return this;
        }

        /**
         * Drawable to fall back to instead of the GIF.
         *
         * @param drawable the id of the drawable to fallback to
         * @return builder
         */
        @Keep
        public Builder fallbackImage(@DrawableRes int drawable) {
            this.config.fallbackImage = drawable;
            return this;
        }

        /**
         * Share object
         *
         * @param share the share to attach
         * @return builder
         */
        @Keep
        public Builder share(Share share) {
            this.config.share = share;
            return this;
        }

        /**
         * Builds the config object
         *
         * @return the built object
         */
        @Keep
        public ShareConfig build() {
            return this.config;
        }
    }
}
