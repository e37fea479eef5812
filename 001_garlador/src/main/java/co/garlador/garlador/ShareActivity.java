/*
 * Acts as a go-between for a share intent. It starts the intent passed in as "EXTRA_SHARE_INTENT"
 * for a result with request code 0. When the result comes back, it reports success (RESULT_OK) and
 * the share id from "EXTRA_SHARE_ID" to the share launcher, clears SharingManager's in-progress
 * state and finishes. The share id is saved and restored across recreation, and a restored
 * instance skips launching again. Timing marks go to DebugLogger.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class ShareActivity extends Activity {
    /**
     * A positive value is treated as the start mark for the "fullShare" timing, and zero means no
     * mark.
     */
    static volatile long fullShareStart;

    private String shareId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        long startTime = System.nanoTime();
        try {
            super.onCreate(savedInstanceState);

            // onSaveInstanceState always stores this key, even with a null value, so every
            // restored instance takes this branch and the share intent is not launched a second
            // time.
            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
                DebugLogger.logDebug("Restored ShareActivity, no need to recreate share modal. Aborting");
                DebugLogger.recordTiming("ShareActivity.restored", startTime);
                return;
            }

            Intent completeIntent = getIntent();
            Intent shareIntent = completeIntent.getParcelableExtra("EXTRA_SHARE_INTENT");
            shareId = completeIntent.getStringExtra("EXTRA_SHARE_ID");
            if (shareIntent == null) {
                DebugLogger.logDebug("No share intent detected, aborting");
                finish();
                return;
            }

            // Request code 0 is the only code onActivityResult reports on.
            startActivityForResult(shareIntent, 0);

            DebugLogger.recordTiming("ShareActivity.onCreate", startTime);
            if (fullShareStart > 0) {
                DebugLogger.recordTiming("fullShare", fullShareStart);
            }
        } catch(RuntimeException e) {
            DebugLogger.logThrowable(e);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.shareId = savedInstanceState.getString("EXTRA_SHARE_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_SHARE_ID", this.shareId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            long startTime = System.nanoTime();
            super.onActivityResult(requestCode, resultCode, data);
            // The early return still runs the finally block, so the activity clears the
            // in-progress state and finishes for any request code, and also when reporting throws.
            if (requestCode != 0) {
                return;
            }
            boolean success = resultCode == RESULT_OK;
            DependencyManager.getInstance(getApplicationContext()).getShareLauncher().sendEvent(success, shareId);
            DebugLogger.recordTiming("ShareActivity.onActivityResult", startTime);
        } catch (RuntimeException e) {
            DebugLogger.logThrowable(e);
        } finally {
            SharingManager.clearInProgress();
            finish();
        }
    }
}
