package co.garlador.garlador;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Contains all the state related to recording.
 */
class Recording implements RecordingListener {
  /**
   * One handler is shared by every recording. Each recording posts with itself as the token, so
   * stopCapturing clears only its own callbacks.
   */
  private static final transient Handler captureHandler =
      CoreUtils.createBackgroundHandler("CaptureScheduler");

  @NonNull
  final ImmutableRecordingConfig config;

  /**
   * Guards only fileId.
   */
  private final transient Object lock;
  private final BaseOverflowStrategy overflowStrategy;
  private transient ViewCapturer screenCapture;
  private int width;
  private int height;
  private Date dateCreated;
  private Date dateFinished;
  private int targetFrameRate;
  private final transient FpsCounter fpsCounter;
  private String fileId;

  Recording(ImmutableRecordingConfig config) {
    this(config, true);
  }

  /**
   * The capturer comes from RecordingManager's shared instance, and its size is copied now. With
   * startImmediately false, dateCreated stays null and the overflow strategy is not attached.
   */
  Recording(@NonNull ImmutableRecordingConfig config, boolean startImmediately) {
    this.lock = new Object();
    this.config = config;
    this.targetFrameRate = config.getFrameRate();
    this.fpsCounter = new FpsCounter(config.getMaxFrames());
    this.overflowStrategy = config.strategy;
    this.setScreenCapture(RecordingManager.getScreenCapture());
    // setScreenCapture registers this as the listener, so later capturer size changes reach
    // setSize.
    setSize(this.screenCapture.getWidth(), this.screenCapture.getHeight());
    if (startImmediately) {
      start();
    }
  }

  private void start() {
    this.dateCreated = new Date();
    this.dateFinished = null;
    overflowStrategy.attachRecording(this);
  }

  public void captureFrame(@Nullable View view, boolean forceUpdate) {
    // If the strategy rejects the frame, no capture is prepared.
    if (!overflowStrategy.accepts(forceUpdate)) {
      return;
    }
    Frame frame = screenCapture.prepareCapture(view, config.getCropRect());
    if (frame == null) {
      return;
    }
    overflowStrategy.addFrame(frame);
    // Timelapse buffers skip fps measurement. Only a positive measurement replaces the target
    // rate.
    if (!(overflowStrategy instanceof TimelapseBuffer)) {
      int fps = fpsCounter.measureFps();
      if (fps > 0) {
        targetFrameRate = fps;
      }
    }
  }

  /**
   * Wait for any pending captures and retrieve the frames.
   *
   * @param maximumWaitTimeMs the longest we want to wait for outstanding captures
   * @return list of frames
   */
  public List<File> waitAndGetFrames(long maximumWaitTimeMs) {
    waitForCaptures(maximumWaitTimeMs);
    return overflowStrategy.getFrameFiles();
  }

  boolean hasOverlay() {
    return config.getFrameOverlay() != null;
  }


  /**
   * Wait for any pending operations to finish
   *
   * @param maximumWaitTimeMs the longest we want to wait for pending operations
   */
  void waitForCaptures(long maximumWaitTimeMs) {
    // The latch task is posted behind any captures already queued on the disk queue's handler, so
    // it counts down only after they run. On timeout or interrupt this returns early and the frame
    // list may be incomplete.
    CountDownLatch latch = new CountDownLatch(1);
    DependencyManager.getInstance().getRecordingManager().postToHandler(new LatchRunnable(latch));
    try {
      if (!latch.await(maximumWaitTimeMs, TimeUnit.MILLISECONDS)) {
        DebugLogger.logDebug("Timed out while waiting for outstanding captures to finish");
      }
    } catch (InterruptedException ignored) {
    }
  }

  public String getIdentifier() {
    return config.getRecordingId();
  }

  public int getMaxFrames() {
    return config.getMaxFrames();
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * The originalPlaybackFrameRate is what the dev has chosen for the recording. The dynamic
   * playback frame rate takes into account the effective frame rate.
   *
   * @return originalPlaybackFrameRate
   */
  public int getPlaybackFrameRate() {
    return config.getPlaybackFrameRate();
  }

  /**
   * The configured last frame delay, or one derived from the playback frame rate if none is
   * configured.
   *
   * @return frame delay in milliseconds
   */
  public int getFrameDelay() {
    // A value of 0 means no delay is configured. For example, a playback rate of 10 fps gives 1000
    // / 10 = 100 ms.
    int lastFrameDelay = config.getLastFrameDelay();
    if (lastFrameDelay == 0) {
      return 1000 / computePlaybackFrameRate();
    } else {
      return lastFrameDelay;
    }
  }

  public double getPeakLocation() {
    return config.getPeakLocation();
  }

  public BaseOverflowStrategy getOverflowStrategy() {
    return overflowStrategy;
  }

  public int getOriginalFrameRate() {
    return config.getFrameRate();
  }

  public int getFrameCount() {
    return overflowStrategy.getFrameCount();
  }

  @Nullable
  public Rect getCropRect() {
    return config.getCropRect();
  }

  public void setScreenCapture(ViewCapturer screenCapture) {
    this.screenCapture = screenCapture;
    this.screenCapture.setListener(this);
  }

  void setDateCreated(Date dateCreated) {
    this.dateCreated = dateCreated;
  }

  void setDateFinished(Date dateFinished) {
    this.dateFinished = dateFinished;
  }

  public boolean isFinished() {
    return dateFinished != null;
  }

  private void markFinished() {
    this.dateFinished = new Date();
  }

  public void startCapture(View view) {
    CaptureFrameTask captureFrameTask = new CaptureFrameTask(this, view);
    postDelayed(captureFrameTask, 0);
  }

  void postDelayed(Runnable task, long delayMs) {
    captureHandler.postAtTime(task, this, SystemClock.uptimeMillis() + delayMs);
  }

  public void finish() {
    stopCapturing();
    markFinished();
  }

  public void stopCapturing() {
    captureHandler.removeCallbacksAndMessages(this);
    screenCapture.onStop();
  }

  public boolean hasMedia() {
    // Requires API 18 or newer, a nonzero size and at least one frame.
    return Build.VERSION.SDK_INT >= 18
        && getHeight() > 0
        && getWidth() > 0
        && getFrameCount() > 0;
  }

  boolean usesHelperOnly() {
    return getMaxFrames() == 1;
  }

  boolean hasGifFrames() {
    return !usesHelperOnly();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Recording that = (Recording) o;
    // Equality and hashCode both use only the identifier, so they stay consistent.
    return this.getIdentifier().equals(that.getIdentifier());
  }

  public boolean matchesConfig(@Nullable RecordingConfig config) {
    if (config == null) {
      // A null config matches only the recording with the empty identifier, which is the same
      // default RecordingManager uses for null ids.
      return this.getIdentifier().equals("");
    } else {
      return this.getIdentifier().equals(config.getRecordingId());
    }
  }

  /**
   * Get the recording score from the overflow strategy.
   */
  public int getRecordingScore() {
    return overflowStrategy.getRecordingScore();
  }

  @Override
  public int hashCode() {
    return getIdentifier().hashCode();
  }

  @Override
  public String toString() {
    return "Recording{" +
        "screenCapture=" + screenCapture.getClass().getName() +
        ", overflowStrategy=" + overflowStrategy.getName() +
        ", identifier='" + getIdentifier() + '\'' +
        ", originalFrameRate=" + getOriginalFrameRate() +
        ", lastFrameDelay=" + getFrameDelay() +
        ", originalPlaybackFrameRate=" + getPlaybackFrameRate() +
        ", maxFrames=" + getMaxFrames() +
        ", peakLocation=" + getPeakLocation() +
        ", lastFrameOverlay=" + getFrameOverlay() +
        ", dateFinished=" + dateFinished +
        ", dateCreated=" + dateCreated +
        '}';
  }

  @Override
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getTargetFrameRate() {
    return targetFrameRate;
  }

  void setTargetFrameRate(int targetFrameRate) {
    this.targetFrameRate = targetFrameRate;
    // This also seeds the fps smoothing, so the next measurement starts from this rate.
    this.fpsCounter.fps = targetFrameRate;
  }

  /**
   * Get the target frame rate for playback.
   *
   * @return Target frame rate in frames per second
   */
  public int computePlaybackFrameRate() {
    // A target of 0 means nothing was measured, so the configured playback rate is used. Otherwise
    // the playback rate is scaled by measured over original. For example, 15/30 * 20 = 10 fps, and
    // 1/30 * 10 floors to 0, which is clamped to 1.
    if (getTargetFrameRate() == 0) {
      return getPlaybackFrameRate();
    }
    int originalFrameRate = getOriginalFrameRate();
    double adjustmentFactor = (double) getTargetFrameRate() / originalFrameRate;
    int computedRate = (int) Math.floor(adjustmentFactor * getPlaybackFrameRate());
    // Never go below one frame per second
    int playbackFrameRate = Math.max(computedRate, 1);
    DebugLogger.setActionIntAttribute("targetFrameRate", originalFrameRate);
    DebugLogger.setActionDoubleAttribute("adjustmentFactor", adjustmentFactor);
    DebugLogger.setActionIntAttribute("playbackFrameRate", playbackFrameRate);
    return playbackFrameRate;
  }

  /**
   * The frame rate the media files are played at: the playback rate adjusted by the measured
   * capture rate, as in the preview.
   *
   * @return frames per second, at least 1
   */
  public int getFrameRate() {
    return computePlaybackFrameRate();
  }

  /**
   * The last frame delay in whole seconds: how long a video holds its last frame.
   */
  public int getPaddingSeconds() {
    return getFrameDelay() / 1000;
  }

  @Nullable
  public FrameOverlay getFrameOverlay() {
    return config.getFrameOverlay();
  }

  @Nullable
  Date getDateCreated() {
    return dateCreated;
  }

  @Nullable
  Date getDateFinished() {
    return dateFinished;
  }

  public String getFileId() {
    synchronized (lock) {
      return fileId;
    }
  }

  /**
   * Null generates a random UUID, so after this call the stored id is never null.
   */
  public void setFileId(@Nullable String fileId) {
    if (fileId == null) {
      fileId = UUID.randomUUID().toString();
    }
    synchronized (lock) {
      this.fileId = fileId;
    }
  }

  void clearFileId() {
    // After clearing, getFileId returns null until the id is set again.
    synchronized (lock) {
      fileId = null;
    }
  }
}
