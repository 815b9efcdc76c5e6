/*
 * Loads every DASTask stored under one work order id when the object is built, then answers
 * whether any of those tasks already holds registrations for a given form code.
 */
package businessobjects.DAS;

import adapters.NemoDbAdapter;

import com.mivalin.nemofive.NemoApplication;

import java.util.List;

public class WorkOrderTasks {

    public final List<DASTask> workOrderTasks;

    public WorkOrderTasks(String workOrderId) {
        workOrderTasks = NemoApplication.dbHelper.getObjects(DASTask.class, "workorderid = ?", new String[] { workOrderId }, null, null, null);
    }

    public boolean isAnsweredBefore(String formCode) {
        for (DASTask t : workOrderTasks) {
            // Any non-null result counts as answered, even an empty one.
            if (t.getFormRegistrations(formCode) != null) {
                return true;
            }
        }
        return false;
    }
}
