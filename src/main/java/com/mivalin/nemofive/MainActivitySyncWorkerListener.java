/*
 * Relays sync worker callbacks to a MainActivity, driving its progress bar and its optional sync
 * listener. onSyncStart shows the bar in indeterminate mode, while onSyncSuccess and onSyncError
 * hide it again and report true or false to mSyncListener. An error text is first shown as a long
 * toast. Progress reports carry names of changed data, and each name is turned into a refresh of
 * messages, settings or the current task.
 */
package com.mivalin.nemofive;

import android.view.View;
import android.widget.Toast;

import businessobjects.SyncWorkerListener;

import java.util.List;

class MainActivitySyncWorkerListener extends SyncWorkerListener {
    /**
     * Every callback reaches the activity through this reference, and the bar and listener are
     * null-checked on each call, so either may be absent.
     */
    final MainActivity activity;

    MainActivitySyncWorkerListener(final MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onSyncProgress(final List<String> list) {
        // A null list is ignored; a name matching no case leaves kind at 65535 and triggers
        // nothing.
        if (list != null) {
            for (String s : list) {
                char kind = 65535;
                // The hash picks a candidate name and equals confirms it, so another string with
                // the same hash keeps the default kind.
                switch (s.hashCode()) {
                    case 3552645:
                        if (s.equals("task")) {
                            kind = 2;
                            break;
                        }
                        break;
                    case 954925063:
                        if (s.equals("message")) {
                            kind = 0;
                            break;
                        }
                        break;
                    case 1985941072:
                        if (s.equals("setting")) {
                            kind = 1;
                            break;
                        }
                        break;
                }
                // Entries are handled one at a time, so a repeated name repeats its refresh; for
                // example ["message","message"] calls doMessageUpdates twice.
                switch (kind) {
                    case 0:
                        this.activity.doMessageUpdates();
                        break;
                    case 1:
                        // Passing true makes the settings be read again from the database instead
                        // of coming from the cached copy.
                        NemoApplication.getSettings(true);
                        break;
                    case 2:
                        // The stored current task is reset before it is requested again for the
                        // activity, so the lookup follows the reset.
                        NemoApplication.dbHelper.resetCurrentTask();
                        NemoApplication.dbHelper.getCurrentTask(this.activity);
                        break;
                }
            }
        }
    }

    @Override
    public void onSyncSuccess() {
        if (this.activity.mSyncProgressBar != null) {
            this.activity.mSyncProgressBar.setIndeterminate(false);
            // The bar is hidden but keeps its layout space.
            this.activity.mSyncProgressBar.setVisibility(View.INVISIBLE);
        }
        if (this.activity.mSyncListener != null) {
            this.activity.mSyncListener.onSync(true);
        }
    }

    @Override
    public void onSyncError(final String text) {
        // A null message only skips the toast; the bar and the listener are still updated.
        if (text != null) {
            Toast.makeText(this.activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
        if (this.activity.mSyncProgressBar != null) {
            this.activity.mSyncProgressBar.setIndeterminate(false);
            this.activity.mSyncProgressBar.setVisibility(View.INVISIBLE);
        }
        if (this.activity.mSyncListener != null) {
            // Failure reaches the listener through the same callback that success uses, with false
            // in place of true.
            this.activity.mSyncListener.onSync(false);
        }
    }

    @Override
    public void onSyncStart() {
        if (this.activity.mSyncProgressBar != null) {
            this.activity.mSyncProgressBar.setIndeterminate(true);
            // Indeterminate because sync progress has no known end.
            this.activity.mSyncProgressBar.setVisibility(View.VISIBLE);
        }
    }
}
