/*
 * Plain holder for a location interval, defaulting to 0, and a priority, defaulting to balanced,
 * using the same 1-to-3 codes as LocationInterval.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

public class LocationSetting implements Serializable {

    private static final long serialVersionUID = -323701993259429923L;

    public static final int HIGH_PRIORITY = 1;
    public static final int BALANCED_PRIORITY = 2;
    public static final int LOW_PRIORITY = 3;

    public Integer interval = 0;
    public Integer priority = BALANCED_PRIORITY;
}
