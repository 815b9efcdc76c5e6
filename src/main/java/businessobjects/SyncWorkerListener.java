/*
 * Callback base class for a sync worker's start, progress messages, error text and success.
 */
package businessobjects;

import java.util.List;

public abstract class SyncWorkerListener {
    public abstract void onSyncStart();
    public abstract void onSyncProgress(List<String> progress);
    public abstract void onSyncError(String error);
    public abstract void onSyncSuccess();
}
