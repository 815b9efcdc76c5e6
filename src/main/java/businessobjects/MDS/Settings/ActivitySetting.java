package businessobjects.MDS.Settings;

import java.io.Serializable;

/**
 * Settings of one activity type: whether it is offered, and its colours.
 */
public class ActivitySetting implements Serializable {
    private static final long serialVersionUID = 2874021562208547361L;

    private Boolean active;
    public ActivityColor colors;

    public boolean isActive() {
        // A missing flag reads as inactive, as in the other settings.
        return active != null ? active : false;
    }
}
