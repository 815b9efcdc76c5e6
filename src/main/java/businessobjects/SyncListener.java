/*
 * Callback base class notified when a sync ends, with a flag telling whether it completed.
 */
package businessobjects;

public abstract class SyncListener {
    public abstract void onSync(boolean completed);
}
