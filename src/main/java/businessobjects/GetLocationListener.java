/*
 * Callback with one method for a delivered Location and one for failure.
 */
package businessobjects;

import android.location.Location;

public abstract class GetLocationListener {
    public abstract void onSuccess(Location location);
    public abstract void onFailure();
}
