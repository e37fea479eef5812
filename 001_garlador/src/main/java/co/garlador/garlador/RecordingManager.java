package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the current recording. Start, stop, pause and delete are posted to one "Recording" handler
 * thread, and the capturing flag gates scheduled captures.
 */
class RecordingManager {
  private final Context context;
  private EventManager eventManager;
  private SessionIdSource settings;
  private final AtomicBoolean enabled = new AtomicBoolean(false);

  @NonNull
  private volatile RecordingConfig config = new RecordingConfig();

  @Nullable
  volatile Recording currentRecording;
  private Handler handler;
  final AtomicBoolean capturing = new AtomicBoolean(false);
  final RecordingStateStore store;
  /**
   * Pool of reusable capture tasks, which caps in-flight captures at 3.
   */
  final ArrayBlockingQueue<CaptureTask> captureTasks;

  /**
   * Shared by all recordings. It is chosen by setCaptureMethod or created lazily with defaults.
   */
  protected static ViewCapturer screenCapture;

  public RecordingManager(Context context) {
    DependencyManager dependencies = DependencyManager.getInstance();
    this.context = context.getApplicationContext();
    this.handler = CoreUtils.createBackgroundHandler("Recording");
    this.captureTasks = new ArrayBlockingQueue<>(3);
    this.store = dependencies.getRecordingStateStore();
    this.eventManager = dependencies.getEventManager();
    this.settings = dependencies.getSettings();
    fillCaptureTasks();
  }

  /**
   * Offers new tasks until the queue is full. Tasks already queued stay, so this only tops the
   * pool up to 3.
   */
  private void fillCaptureTasks() {
    boolean offered;
    do {
      offered = captureTasks.offer(new CaptureTask(this));
    } while (offered);
  }

  /**
   * This method can be used to update the default configuration.
   * Setting it to `null` is a shorthand for setting the default configuration.
   *
   * @param config config or null
   */
  void setConfig(@Nullable RecordingConfig config) {
    if (config == null) {
      this.config = new RecordingConfig();
    } else {
      this.config = config;
    }
  }

  @NonNull
  RecordingConfig getConfig() {
    return this.config;
  }

  /**
   * Set the overflow limit for the recording
   *
   * @param limit overflow limit
   */
  void setOverflowLimit(int limit) {
    Recording current = currentRecording;
    // The limit is applied only while capturing with a current recording. Otherwise it is dropped.
    if (capturing.get() && current != null) {
      current.getOverflowStrategy().registerScoreChange(limit);
    }
  }

  @NonNull
  Recording getOrCreateRecording(@Nullable RecordingConfig updatedConfig) {
    if (updatedConfig == null) {
      updatedConfig = new RecordingConfig();
    }
    Recording recording = findRecording(updatedConfig.getRecordingId());
    if (recording != null) {
      return recording;
    }
    // A newly created recording is neither stored nor made current.
    recording = updatedConfig.createRecording(context);
    DebugLogger.logDebug("Created new recording " + recording);
    return recording;
  }

  /**
   * Get a stored recording based on the recording identifier
   *
   * @param identifier recording identifier
   * @return recording
   */
  @Nullable
  Recording findRecording(@Nullable String identifier) {
    if (identifier == null) {
      identifier = "";
    }
    // The volatile field is read once, so the check and the return use the same recording.
    Recording recording = currentRecording;
    if (recording != null && recording.getIdentifier().equals(identifier)) {
      DebugLogger.logDebug("Getting in-memory recording");
      return recording;
    }
    recording = store.loadRecording(identifier);
    if (recording != null) {
      DebugLogger.logDebug("Getting restored recording " + recording);
      return recording;
    }
    return null;
  }

  /**
   * Sets whether the user has enabled recording.
   */
  public void setEnabled(boolean isEnabled) {
    enabled.set(isEnabled);
  }

  /**
   * Returns true if recording has been enabled.
   */
  public boolean isEnabled() {
    return enabled.get();
  }

  public int getFrameCount(@Nullable String identifier) {
    Recording recording = findRecording(identifier);
    if (recording == null) {
      return 0;
    }
    return recording.getFrameCount();
  }

  public int getFrameRateFor(@Nullable String shareCode) {
    if (shareCode == null) {
      shareCode = "";
    }
    // Falls back to the frame rate of a new recording if none is stored.
    return getOrCreateRecording(new RecordingConfig().id(shareCode)).getTargetFrameRate();
  }

  void startRecording(View rootView, @NonNull RecordingConfig updatedConfig) {
    final Recording current = currentRecording;
    // Already capturing the matching recording, so this is a no-op.
    if (current != null && current.matchesConfig(updatedConfig) && capturing.get()) {
      return;
    }
    // When recording is disabled, completed recordings are removed before a new one starts.
    if (!isEnabled()) {
      CoreUtils.deleteCompletedRecordings(context);
    }
    Recording recording = switchRecording(updatedConfig);
    capturing.set(true);
    recording.startCapture(rootView);
    // Cleared after starting, so the next capture deletes no media under the old id.
    recording.clearFileId();
  }

  /**
   * Schedule the start of a recording, posting a {@link StartRecordingTask}
   * to serially start recording.
   *
   * @param rootView the view to record
   * @param recordingConfig optional configuration of the recording
   */
  void scheduleStart(View rootView, @Nullable RecordingConfig recordingConfig) {
    // A null config falls back to the current default config.
    RecordingConfig updatedConfig = recordingConfig == null ? config : recordingConfig;
    postToHandler(new StartRecordingTask(this, rootView, updatedConfig));
  }

  void captureFrame(View rootView, @Nullable RecordingConfig updatedConfig, boolean forceUpdate) {
    Recording recording = switchRecording(updatedConfig);
    captureAndDeleteFiles(rootView, recording, forceUpdate);
  }

  void captureAndDeleteFiles(@Nullable View rootView,
      @NonNull Recording recording, boolean forceUpdate) {
    recording.captureFrame(rootView, forceUpdate);
    // The id is read and cleared together, so media files for that id are deleted once, on the
    // first frame after it was set. Every format is attempted, and failures are only logged.
    String fileId = recording.getFileId();
    recording.clearFileId();
    if (fileId == null) {
      return;
    }
    for (ImageFormat format : ImageFormat.values()) {
      File file = format.getMediaFile(context, recording.getIdentifier(), fileId);
      if (!CoreUtils.deleteFile(file)) {
        DebugLogger.logWarning("Unable to delete %s file for recording. "
                + "Share media may be stale. File path: %s",
            format.extension, file.getAbsolutePath());
      }
    }
  }

  void captureScheduledFrame(@Nullable View rootView, @Nullable RecordingConfig recordingConfig,
      boolean forceUpdate) {
    // The poll does not block. When all 3 tasks are taken, the frame is dropped.
    CaptureTask captureTask = captureTasks.poll();
    if (captureTask == null) {
      DebugLogger.logWarning("No available runnables, skipping frame");
      return;
    }
    getScreenCapture().onStart();
    captureTask.capture(rootView, recordingConfig, null, forceUpdate);
    postToHandler(captureTask);
  }

  void captureScheduledFrameFor(@Nullable View rootView,
      @Nullable Recording recording, boolean forceUpdate) {
    // If capture has been paused we should not continue capturing frames for the recording.
    if (!capturing.get()) {
      DebugLogger.logDebug("Ignoring scheduled capture frame for recording that has been paused");
      return;
    }
    CaptureTask captureTask = captureTasks.poll();
    if (captureTask == null) {
      DebugLogger.logWarning("No available runnables, skipping frame");
      return;
    }
    screenCapture.onStart();
    captureTask.capture(rootView, null, recording, forceUpdate);
    postToHandler(captureTask);
  }

  /**
   * The current recording is reused if it matches and is unfinished. If it matches but is
   * finished, it is deleted. If it differs, it is saved unless it is finished while recording is
   * disabled. A stored unfinished recording is restored and a stored finished one deleted.
   * Otherwise a new recording is built from the defaults merged with updatedConfig.
   */
  private Recording switchRecording(@Nullable RecordingConfig updatedConfig) {
    Recording current = currentRecording;
    if (current != null) {
      if (current.matchesConfig(updatedConfig)) {
        if (!current.isFinished()) {
          return current;
        } else {
          DebugLogger.logDebug("Pausing and deleting current finished recording");
          current.stopCapturing();
          store.deleteRecording(current);
        }
      } else {
        DebugLogger.logDebug("Pausing current recording");
        current.stopCapturing();
        if (!current.isFinished() || enabled.get()) {
          DebugLogger.logDebug("Persisting the paused recording to disk");
          store.saveRecording(current);
        }
      }
    }

    String identifier = updatedConfig == null ? "" : updatedConfig.getRecordingId();
    Recording recording = store.loadRecording(identifier);
    if (recording != null) {
      if (!recording.isFinished()) {
        DebugLogger.logVerbose("Restored recording %s", recording);
        currentRecording = recording;
        return recording;
      } else {
        DebugLogger.logVerbose("Deleting finished recording %s", recording);
        store.deleteRecording(recording);
      }
    }

    recording = config.merge(updatedConfig).createRecording(context);
    DebugLogger.logVerbose("Loaded new recording %s", recording);
    currentRecording = recording;
    return recording;
  }

  /**
   * Completed recordings are kept only while keeping them is enabled; otherwise they are deleted.
   */
  void cleanupCompleted() {
    if (!isEnabled()) {
      CoreUtils.deleteCompletedRecordings(context);
    }
  }

  void finishCurrent() {
    Recording current = currentRecording;
    if (current == null) {
      return;
    }
    current.finish();
    store.saveRecording(current);
  }

  /**
   * The flag is cleared synchronously, so captures already scheduled are ignored before PauseTask
   * runs.
   */
  void pause() {
    capturing.set(false);
    postToHandler(new PauseTask(this));
  }

  /**
   * Stop capturing frames and persist the recording state to disk.
   *
   * @param afterStopTask callback to run if not null after the recording is stopped
   */
  public void stopRecording(@Nullable Runnable afterStopTask) {
    // afterStopTask runs even with no current recording or if saving throws.
    try {
      Recording current = currentRecording;
      if (current == null) {
        return;
      }
      current.stopCapturing();
      store.saveRecording(current);
      // Tops the capture task pool back up to 3.
      fillCaptureTasks();
    } finally {
      if (afterStopTask != null) {
        afterStopTask.run();
      }
    }
  }

  /**
   * Stop recording and finish it, so that a later start begins a new recording.
   */
  void stop() {
    pauseWithCallback(new Runnable() {
      @Override
      public void run() {
        finishCurrent();
      }
    });
  }

  /**
   * Stop capturing and schedule stopping the recording on the handler thread, running the
   * callback after the recording is stopped.
   *
   * @param afterStopTask Any callback that is run after the recording is stopped or null
   */
  void pauseWithCallback(@Nullable Runnable afterStopTask) {
    // Cleared before the stop task runs, so scheduled captures in between are ignored.
    capturing.set(false);
    postToHandler(new StopRecordingTask(this, afterStopTask));
  }

  /**
   * Deletes all recording data for the `shareCode`, if the `shareCode` is null, deletes the data
   * for the '' share code.
   *
   * @param shareCode the identifier of the recording, eg. the shareCode
   */
  public void deleteRecording(@Nullable String shareCode) {
    if (shareCode == null) {
      shareCode = "";
    }
    postToHandler(new RecordingStopTask(this, shareCode));
  }

  final void waitForEncoders() {
    List<MediaEncoder> encoders = new ArrayList<>(MediaEncoder.getEncoders(context));
    final PngEncoder png = MediaEncoder.peekHelper();
    if (png != null) {
      encoders.add(png);
    }
    // One latch runnable is posted to each encoder's queue and counts down once per run. The latch
    // reaches zero only when every encoder has processed its queue up to that point, with a 20 s
    // limit.
    final CountDownLatch wrapUpLatch = new CountDownLatch(encoders.size());
    final LatchRunnable latchRunnable = new LatchRunnable(wrapUpLatch);
    for (MediaEncoder encoder : encoders) {
      encoder.post(latchRunnable);
    }
    try {
      if (!wrapUpLatch.await(20, TimeUnit.SECONDS)) {
        DebugLogger.logWarning("Timed out while waiting for encoders to finish");
      }
    } catch (InterruptedException e) {
      DebugLogger.reportError(e);
    }
  }

  /**
   * Retrieve preview data for the identified recording.
   *
   * @param recordingId the recording identifier
   * @return the preview data
   */
  @Nullable
  PreviewData getPreviewData(@Nullable String recordingId) {
    if (recordingId == null) {
      recordingId = "";
    }
    Recording recording = getOrCreateRecording(new RecordingConfig().id(recordingId));
    return buildPreview(recording);
  }

  /**
   * Retrieve preview data for the provided recording.
   *
   * @param recording the recording
   * @return the preview data, or null if there are no frames to preview
   */
  @Nullable
  PreviewData buildPreview(@NonNull Recording recording) {
    PreviewData preview = PreviewData.startLoading(context, recording);
    // With no frames, no preview is returned and no analytics event is recorded.
    if (preview.getNumberOfFrames() == 0) {
      return null;
    }
    eventManager.addEvent(RenderedPreviewEvent.create(settings.getSessionId()));
    return preview;
  }

  static ViewCapturer getScreenCapture() {
    if (screenCapture == null) {
      // The lazy default is view capture with a maximum downscale of 0.0.
      screenCapture = new ViewFrameCapturer(0.0);
    }
    return screenCapture;
  }

  static void setCaptureMethod(@NonNull Garlador.CaptureMethod aMethod, double maximumDownscale) {
    ViewCapturer capture;

    // Below API 18, view capture is used whatever method was asked for.
    if (Build.VERSION.SDK_INT < 18) {
      capture = new ViewFrameCapturer(maximumDownscale);
    } else {
      switch (aMethod) {
        case VIEW:
          capture = new ViewFrameCapturer(maximumDownscale);
          break;
        case OPENGLES2:
          capture = new OpenGLScreenCapture(2, maximumDownscale);
          break;
        case OPENGLES3:
          capture = new OpenGLScreenCapture(3, maximumDownscale);
          break;
        default:
          // An unhandled method leaves the current capturer unchanged.
          return;
      }
    }
    // Only recordings created afterwards pick this up, because Recording stores its capturer at
    // construction.
    RecordingManager.screenCapture = capture;
  }

  void postToHandler(Runnable runnable) {
    handler.post(runnable);
  }
}
