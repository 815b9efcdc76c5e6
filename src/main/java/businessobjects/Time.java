/*
 * Returns the current time from TrueTime once it is initialized, and the device clock before that.
 */
package businessobjects;

import com.instacart.library.truetime.TrueTime;

import java.util.Date;

public class Time {
    private final static String TAG = "TrueTime";

    public static Date now() {
        boolean mTrueTimeEnabled = TrueTime.isInitialized();

        return mTrueTimeEnabled ? TrueTime.now() : new Date();
    }
}
