package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Encoder for Recordings as MP4 videos.
 *
 * Uses mediacodec to encode the screenshots as an MP4, using a custom GLES
 * surface as the encoder input.
 */
@RequiresApi(18)
class Mp4Encoder extends MediaEncoder {
    // AVC profiles that may be requested from the encoder
    private static final Set<Integer> profiles = new HashSet<>(6, 1.0f);

    static {
        // createFormat considers only profiles in this set. A capacity of six with load factor 1.0
        // holds all six entries without rehashing.
        profiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422);
        profiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10);
        profiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        profiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
        profiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        profiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
    }

    /**
     * Incremented each time drawBitmap returns true. It also indexes frame timestamps and decides
     * whether a file is returned.
     */
    private int framesDrawn;
    private long frameLoadTime;
    private boolean profileEnabled;
    private MediaMuxer muxer;
    private int muxerTrackIndex;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaCodec codec;
    private EglTextureSurface inputSurface;
    private ByteBuffer[] outputBuffers;
    private volatile Recording recording;

    @Override
    @Nullable File encode(@NonNull Context context, @NonNull Recording recording,
            @NonNull List<File> frames) throws EncodingException {
        // A retry happens only when the first attempt returned null and a profile and level were
        // actually applied. A RuntimeException becomes EncodingException and is not retried.
        File result = encodeInternal(context, recording, frames, true);
        if (result == null && profileEnabled) {
            DebugLogger.setActionBooleanAttribute("retry", true);
            DebugLogger.logDebug(
                    "Failed to encode with custom profile/level combination. Attempting again without these settings"
            );
            result = encodeInternal(context, recording, frames, false);
        }
        return result;
    }

    @Nullable
    private File encodeInternal(
            @NonNull Context context,
            @NonNull Recording recording,
            @NonNull List<File> frames,
            boolean tryProfile
    ) throws EncodingException {
        // This instance is reused for the retry, so per-attempt state is reset here.
        this.recording = recording;
        muxerTrackIndex = 0;
        framesDrawn = 0;
        profileEnabled = tryProfile;
        int frameRate = recording.getFrameRate();

        try {
            // The format size goes through roundUpTo16, while the bitmap options below use the
            // recording's exact width and height.
            codec = createCodec(createFormat(recording.getWidth(), recording.getHeight(), tryProfile), frameRate);
            inputSurface = new EglTextureSurface(codec.createInputSurface());
            codec.start();

            File destinationFile = getMediaType().getTempFile(
                    context, recording.getIdentifier(), recording.getFileId()
            );
            // A leftover file from an earlier run is removed first. A failed delete is only
            // logged.
            if (!CoreUtils.deleteFile(destinationFile)) {
                DebugLogger.logDebug("Unable to delete previous MP4 file.");
            }
            inputSurface.makeCurrent();
            BitmapFactory.Options options = createBitmapOptions(recording.getWidth(),
                    recording.getHeight());
            FrameResult frameResult = FrameResult.INCOMPLETE;
            boolean encoderFinished = false;
            int counter = 0;
            outputBuffers = codec.getOutputBuffers();

            // Feed one frame per iteration until the last frame has been sent, and keep
            // draining the encoder until it reports the end of the stream.
            while (!encoderFinished) {
                // After the last frame has been sent, later iterations only drain. An ERROR result
                // (an undecodable frame that is not last) skips draining, so the next frame is fed
                // at once.
                if (frameResult != FrameResult.COMPLETE) {
                    frameResult = encodeFrame(context, options, frames, frameRate, counter);
                    counter++;
                }

                if (frameResult != FrameResult.ERROR) {
                    encoderFinished = drainEncoder(context);
                }
            }
            // The logged value is frames.size() minus framesDrawn. For example, 20 frames with 18
            // draws returning true logs 2.
            DebugLogger.setActionIntAttribute("failedFrames", frames.size() - framesDrawn);
            DebugLogger.setActionLongAttribute("frameLoadTimeMs", frameLoadTime);
            // Returns null when no draw returned true, even if the encoder finished.
            return framesDrawn > 0 ? destinationFile : null;
        } catch (FeatureException ex) {
            DebugLogger.logThrowable(ex);
        } catch (RuntimeException ex) {
            DebugLogger.logExceptionWithContext("Exception during encoding", ex);
            throw new EncodingException("Unknown error", ex);
        } finally {
            releaseResources();
        }
        return null;
    }

    @Override
    boolean hasMediaFile(@NonNull Context context, @NonNull String recordingId, @Nullable String mediaId) {
        File file = getMediaType().getMediaFile(context, recordingId, mediaId);

        // A zero-length file counts as absent.
        return file.exists() && file.length() > 0;
    }

    /**
     * Finds a codec which can encode h264 anywhere on the current device.
     *
     * This will query all MediaCodecInfos until it finds the first codec
     * which supports encoding with the AVC format (h264).
     *
     * @return A MediaCodecInfo with the encoding mime type
     */
    @NonNull
    private MediaCodecInfo findAvcEncoder() throws FeatureException {
        // Returns the first AVC encoder in MediaCodecList order. Later encoders are never
        // considered.
        int numberOfCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numberOfCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

            if (!info.isEncoder()) {
                continue;
            }

            String[] types = info.getSupportedTypes();

            for (String type : types) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    return info;
                }
            }
        }
        throw new FeatureException("encode-h264", "Unable to get MediaCodecInfo");
    }

    /**
     * Creates the video format used for the media codec.
     *
     * The video format is h264, and has a fixed bitrate, color-format and
     * iframe-interval.
     *
     * @param width The screenshot width
     * @param height The screenshot height
     * @return A format for creating the codec + muxer
     */
    @NonNull
    MediaFormat createFormat(int width, int height, boolean tryProfile) throws FeatureException {
        MediaCodecInfo encoder = findAvcEncoder();
        MediaCodecInfo.CodecCapabilities capabilities = encoder.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // -1 means no profile was chosen, since the AVC profile constants are positive.
        int profile = -1;
        int level = -1;
        if (tryProfile) {
            for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : capabilities.profileLevels) {
                // Keeps the numerically highest listed profile, with the level of the first entry
                // seen for it. Because the comparison is strict, later entries with the same
                // profile do not replace it.
                if (profiles.contains(codecProfileLevel.profile) && codecProfileLevel.profile > profile) {
                    profile = codecProfileLevel.profile;
                    level = codecProfileLevel.level;
                    DebugLogger.setActionIntAttribute("mp4Profile", profile);
                    DebugLogger.setActionIntAttribute("mp4Level", level);
                }
            }
        }

        // The surface color format means input comes from the GLES surface, not from byte buffers.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
            CoreUtils.roundUpTo16(width), CoreUtils.roundUpTo16(height));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 1,000,000 bits per second, with a key frame every second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        if (profile > -1 && level > -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            format.setInteger(MediaFormat.KEY_LEVEL, level);
        } else {
            // Clearing this tells encode there is nothing to retry without.
            profileEnabled = false;
        }

        return format;
    }

    /**
     * Creates the media codec to use for encoding.
     *
     * We try to create the codec, and throw exceptions on any type
     * of failure during codec creation or configuration.
     *
     * @param format The media format used to configure the encoder
     * @param frameRate The framerate used for encoding
     * @return A configured encoder for the given format
     */
    @NonNull
     MediaCodec createCodec(@NonNull MediaFormat format, int frameRate) throws FeatureException {
        // bufferInfo is recreated for every codec, including the probe in
        // MediaEncoder.getEncoders.
        bufferInfo = new MediaCodec.BufferInfo();
        MediaCodec codec;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                codec = createCodecForFormat(format);
            } else {
                codec = createDefaultCodec();
            }
        } catch (IOException ex) {
            throw new FeatureException("encode-h264", "Unable to create MediaCodec", ex);
        }

        // The frame rate is added only after the encoder lookup, so findEncoderForFormat matches
        // the format without it. The caller's format object is modified.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception ex) {
            FeatureException exception =
                    new FeatureException("encode-h264", "Unable to configure codec", ex);
            // getErrorCode needs API 23, hence the version check before casting.
            if (Build.VERSION.SDK_INT >= 23 && ex instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException mex = (MediaCodec.CodecException) ex;
                exception.addContext("code", mex.getErrorCode());
                exception.addContext("diagnostic", mex.getDiagnosticInfo());
            }
            throw exception;
        }

        return codec;
    }

    /**
     * Creates a codec for the given format, using the MediaCodecList for L+.
     *
     * @param format The format to create an encoder for
     * @return A MediaCodec which can encode this media format
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private MediaCodec createCodecForFormat(MediaFormat format) throws IOException {
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String name = list.findEncoderForFormat(format);
        // A null name means no listed encoder matches, so creation falls back to lookup by MIME
        // type.
        if (name == null) {
            return createDefaultCodec();
        }

        return MediaCodec.createByCodecName(name);
    }

    /**
     * Creates a default codec for the given format pre-L.
     *
     * @return A MediaCodec which can encode this media format
     */
    private MediaCodec createDefaultCodec() throws IOException {
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    /**
     * Encodes a single frame by drawing it on the input Surface which
     * is consumed by the mediacodec.
     *
     * @param context the context for decoding the frame
     * @param options the bitmap factory options for the decoding
     * @param frames the list of full screenshot files from the recording
     * @param frameRate the current frame rate
     * @param counter the current index of frames that have been encoded
     * @return the state of the frame, as defined by the {@link FrameResult} enum
     */
    private FrameResult encodeFrame(
            Context context, BitmapFactory.Options options, List<File> frames, int frameRate,
            int counter)
    {
        // counter must be below frames.size(). An empty list makes get(0) throw, which surfaces as
        // EncodingException.
        boolean lastFrame = counter == frames.size() - 1;
        File imageFile = frames.get(counter);
        Bitmap bitmap;

        long timeStartNs = System.nanoTime();
        bitmap = DependencyManager.getInstance().getFrameEncoder().decode(imageFile.getAbsolutePath(), options);
        // Each frame's time is truncated to whole milliseconds before it is added to
        // frameLoadTime.
        long tookMs = (System.nanoTime() - timeStartNs) / 1000000;
        frameLoadTime += tookMs;

        if (bitmap == null) {
            DebugLogger.logDebug("Unable to decode frame to bitmap, skipping");
            // An undecodable last frame still ends the input stream and reports COMPLETE, so the
            // loop drains to the end. Other undecodable frames report ERROR and are skipped.
            if (lastFrame) {
                codec.signalEndOfInputStream();
            }

            return lastFrame ? FrameResult.COMPLETE : FrameResult.ERROR;
        }

        // Timestamps advance only per drawn frame, so skipped frames leave no gap. Example: 3
        // frames drawn at 10 fps gives 3 * 1,000,000,000 / 10 = 300,000,000.
        long frameTimestamp = frameTimestamp(framesDrawn, frameRate);
        // The overlay is applied to the last frame only.
        if (lastFrame && recording.hasOverlay()) {
            bitmap = recording.getFrameOverlay().addOverlay(context, bitmap);
        }

        if (inputSurface.drawBitmap(bitmap, frameTimestamp)) {
            framesDrawn++;
        }

        // Padding frames must be drawn before signalEndOfInputStream, because the codec accepts no
        // input after it.
        if (lastFrame) {
            addPaddingFrames(context, frameTimestamp);
            codec.signalEndOfInputStream();
        }

        return lastFrame ? FrameResult.COMPLETE : FrameResult.INCOMPLETE;
    }

    private void addPaddingFrames(Context context, long frameTimestamp) {
        // Padding under one second, including zero, adds no frames.
        if (recording.getPaddingSeconds() < 1) {
            return;
        }

        // First, drain the encoder to make sure that the previous frame is consumed. Then draw
        // the padding frames!
        final long paddingBetweenFramesNs = (1000 / recording.getFrameRate()) * 500000L;
        // At 10 fps the spacing is (1000 / 10) * 500000 = 50,000,000. The integer division runs
        // first, so 30 fps gives 33 * 500000 = 16,500,000. Two seconds of padding adds
        // 2,000,000,000 nanoseconds to the last frame's timestamp.
        long currentTs = frameTimestamp + recording.getPaddingSeconds() * 1000000000L;
        drainEncoder(context);
        inputSurface.drawBitmap(null, currentTs);
        drainEncoder(context);
        currentTs += paddingBetweenFramesNs;
        inputSurface.drawBitmap(null, currentTs);
        drainEncoder(context);
    }

    /**
     * Drains the encoder and writes the encoded data to the muxer.
     * @param context the Android application context
     * @return true when the encoder reached the end of the stream or the muxer could not be created
     */
    private boolean drainEncoder(Context context) {
        // Waits up to 500,000 microseconds for output. Returns true only at end of stream or when
        // the muxer cannot be created.
        int index = codec.dequeueOutputBuffer(bufferInfo, 500000);
        boolean lastFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

        switch (index) {
        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
            outputBuffers = codec.getOutputBuffers();
            // After a buffer change, the refreshed array is used and one more drain is made, which
            // handles its own dequeue's result and end-of-stream flag.
            return drainEncoder(context);
        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            // The muxer is created only here, once the codec reports its output format, because
            // addTrack needs that format. It writes to the same temp file that encodeInternal
            // cleared.
            File destinationFile = getMediaType().getTempFile(
                    context, recording.getIdentifier(), recording.getFileId()
            );
            boolean failedToCreateMuxer = false;
            try {
                muxer = new MediaMuxer(destinationFile.getAbsolutePath(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IllegalArgumentException ex) {
                DebugLogger.logExceptionWithContext("MP4 output isn't supported on this device", ex);
                failedToCreateMuxer = true;
            } catch (IOException ex) {
                DebugLogger.logVerbose("Error creating MP4 file: %s", DebugLogger.stackTraceToString(ex));
                failedToCreateMuxer = true;
            }

            if (failedToCreateMuxer) {
                // Returning true ends the encoding loop, and encodeInternal returns the file only
                // if some draw returned true.
                return true;
            }

            muxerTrackIndex = muxer.addTrack(codec.getOutputFormat());
            muxer.start();
            return false;
        // A timeout is not an error; the next call simply drains again.
        case MediaCodec.INFO_TRY_AGAIN_LATER:
            DebugLogger.logDebug("Timed out waiting for OutputBuffer, requeueing");
            return false;
        default:
            break;
        }

        // Any other negative index is thrown, and encodeInternal turns it into EncodingException.
        if (index < 0) {
            throw new RuntimeException("Unknown error waiting for OutputBuffer");
        }

        // Codec config data is not written as a sample; the muxer receives it through the output
        // format passed to addTrack.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            bufferInfo.size = 0;
        }

        if (bufferInfo.size > 0) {
            outputBuffers[index].position(bufferInfo.offset);
            outputBuffers[index].limit(bufferInfo.offset + bufferInfo.size);
            muxer.writeSampleData(muxerTrackIndex, outputBuffers[index], bufferInfo);
        }

        // Every dequeued buffer is released, including empty and config buffers, so the codec does
        // not run out of output buffers.
        codec.releaseOutputBuffer(index, false);
        return lastFrame;
    }

    /**
     * Releases all resources used for this Recording.
     */
    private void releaseResources() {
        // Each resource is released in its own try, so a failure in one still lets the others be
        // released. The order is surface, then muxer, then codec.
        if (inputSurface != null) {
            try {
                inputSurface.release();
            } catch (RuntimeException ex) {
                DebugLogger.logExceptionWithContext("Caught exception trying to release input surface", ex);
            }
        }

        if (muxer != null) {
            try {
                muxer.stop();
                muxer.release();
            } catch (RuntimeException ex) {
                DebugLogger.logExceptionWithContext("Caught exception trying to release media muxer", ex);
            }
        }

        if (codec != null) {
            try {
                codec.flush();
                codec.stop();
                codec.release();
            } catch (RuntimeException ex) {
                DebugLogger.logExceptionWithContext("Caught exception trying to release codec", ex);
            }
        }
    }

    /**
     * Gets a media frame timestamp using the index and framerate.
     *
     * @return The timestamp, in nanos
     */
    private static long frameTimestamp(int frameIndex, int frameRate) {
        // Multiplies as long before dividing. Example: index 15 at 30 fps gives 500,000,000.
        return (frameIndex * 1000000000L) / frameRate;
    }

    @Override
    ImageFormat getMediaType() {
        return ImageFormat.MP4;
    }

    /**
     * Called from MediaEncoder's field initializer, before this class's own fields are set, so it
     * must not read instance state.
     */
    @Override
    @NonNull
    Handler createHandler() {
        return CoreUtils.createBackgroundHandler("MP4Encoder");
    }
}
