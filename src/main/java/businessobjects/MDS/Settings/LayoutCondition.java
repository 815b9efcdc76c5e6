/*
 * Checks whether a task's field, formatted with dateformat, equals an expected string, ignoring
 * case; a missing value or condition counts as met.
 */
package businessobjects.MDS.Settings;

import businessobjects.MAS.Task;

import java.io.Serializable;

public class LayoutCondition implements Serializable {

    private static final long serialVersionUID = 1330511710862671327L;

    public String value;
    public String condition;
    public String dateformat = "dd-MM HH:mm";

    public boolean meetsCondition(Task task){
        if (value == null || condition == null)
            return true;

        String task_value = task.getFieldValue(value, dateformat);
        // A null field result fails the check.
        return (task_value != null && task_value.equalsIgnoreCase(condition));
    }
}
