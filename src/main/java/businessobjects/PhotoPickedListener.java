/*
 * Abstract callback for a photo pick, carrying the task id, the external object id and a save
 * flag, with separate result, error and cancel methods.
 */
package businessobjects;

import java.util.List;
import java.util.UUID;

public abstract class PhotoPickedListener {
    public UUID taskId;
    public String externalObjectId;
    public boolean doSave;

    public PhotoPickedListener(UUID taskId, String externalObjectId, boolean doSave) {
        this.taskId = taskId;
        this.externalObjectId = externalObjectId;
        this.doSave = doSave;
    }

    public abstract void onPhotoPicked(List<String> pathList);
    public abstract void onError(String message);
    public abstract void onCanceled();
}
