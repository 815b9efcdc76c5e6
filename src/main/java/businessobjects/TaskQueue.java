package businessobjects;

import android.view.View;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Stack;

/**
 * Stack of pending row updates; the newest request is served first.
 */
class TaskQueue {
    final Stack<TaskRef> taskRefs = new Stack<>();

    /**
     * Removes the pending request for this row so a recycled row doesn't get a stale task. The
     * scan and removal hold the lock on taskRefs; an exception during the scan is only logged and
     * nothing is removed.
     */
    void clean(final View mRow) {
        TaskRef taskRef = null;

        synchronized (taskRefs) {
            try { // Remove the old task if it exists
                for (TaskRef tr : taskRefs) {
                    if (tr != null && tr.mRow.equals(mRow)) {
                        taskRef = tr;
                        break;
                    }
                }
            } catch (Exception e) {
                LogInstrumentation.w("TaskQueue", "Getting task to remove error: " + e.getMessage());
            }
            if (taskRef != null) {
                taskRefs.remove(taskRef);
            }
        }
    }

    /**
     * Callers synchronize on taskRefs around this.
     */
    void push(TaskRef taskRef) {
        taskRefs.push(taskRef);
    }
}
