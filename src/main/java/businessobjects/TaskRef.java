/*
 * Pending request to fill one list row: the row view, its layout, the minimal task to load, the
 * workorder history and the last-viewed date.
 */
package businessobjects;

import android.view.View;

import businessobjects.MAS.MinimalTask;
import businessobjects.MDS.Settings.Layout;

import java.util.Date;

class TaskRef {
    View mRow;
    Layout mLayout;
    MinimalTask mMinimalTask;
    String mWorkOrderHistory;
    Date mLastViewDate;

    TaskRef(View row, Layout layout, MinimalTask task, String workorderHistory, Date lastViewed) {
        mRow = row;
        mLayout = layout;
        mMinimalTask = task;
        mWorkOrderHistory = workorderHistory;
        mLastViewDate = lastViewed;
    }

}
