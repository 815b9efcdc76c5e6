/*
 * Describes one configurable finishing step: its name, a sort position, an on/off switch and
 * optional per-task-class switches. Objects are ordered by position through compareTo, so lists of
 * them sort into display order. Boolean wrapper fields may be null; the accessors turn null into
 * false for active and stop_activity, but into true for the task-class checks.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

public class FinishFragment implements Comparable<FinishFragment>, Serializable {
    private static final long serialVersionUID = -1571395990470696258L;

    /**
     * These names are what FinishFragments writes onto each fragment it collects. They match the
     * field names there and are compared with equals.
     */
    public static final String FINISH_COMMENT = "comment";
    public static final String FINISH_SOLUTION = "solution";
    public static final String FINISH_MATERIAL = "materials";
    public static final String FINISH_SIGNATURE = "signature";
    public static final String FINISH_CUSTOMER = "customer";
    public static final String FINISH_ACTION = "action";
    public static final String FINISH_HOURS = "hours";
    public static final String FINISH_OVERVIEW = "overview";
    public static final String FINISH_PRINT = "print";
    public static final String FINISH_FORM = "form";
    public static final String FINISH_LEDO = "ledo";
    public static final String FINISH_CAUSE = "cause";
    public static final String FINISH_COSTSCHARGEDTO = "costschargedto";
    public static final String FINISH_CUSTOMER_SIGNATURE = "customersignature";
    public static final String FINISH_PHOTOS = "photos";
    public static final String FINISH_PROGRESS = "progress";

    private String name;
    private int position;
    private String status;
    private Boolean active;
    private Boolean stop_activity;
    private FinishFragmentTaskClass blockade;
    private FinishFragmentTaskClass service;
    private FinishFragmentTaskClass timesheet;
    private FinishFragmentTaskClass project;

    public static String statusAll = "Both";

    public FinishFragment(){}

    public FinishFragment(String p_name){
        this.name = p_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        // Null, as when the value was never set, counts as inactive.
        return active != null ? active : false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * As with isActive, a missing value reads as false.
     */
    public boolean getStopActivity() { return stop_activity != null ? stop_activity : false; }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int compareTo(FinishFragment finishFragment) {
        // Integer.compare avoids the overflow that subtracting positions could cause. Equal
        // positions give 0, so a stable sort keeps their insertion order.
        return Integer.compare(getPosition(), finishFragment.getPosition());
    }

    /**
     * Only an explicit FALSE disables a fragment for a task class. A null or unknown taskClass, a
     * missing task-class object or a null active flag all return true. Matching is case sensitive,
     * so "service" falls through to true.
     */
    public boolean taskClassActive(String taskClass){
        if(taskClass != null) {
            switch (taskClass) {
                case "Service":
                    if (this.service != null) {
                        return !Boolean.FALSE.equals(this.service.active);
                    } else {
                        return true;
                    }
                case "Blockade":
                    if (this.blockade != null) {
                        return !Boolean.FALSE.equals(this.blockade.active);
                    } else {
                        return true;
                    }
                case "Project":
                    if (this.project != null) {
                        return !Boolean.FALSE.equals(this.project.active);
                    } else {
                        return true;
                    }
                case "Timesheet":
                    if (this.timesheet != null) {
                        return !Boolean.FALSE.equals(this.timesheet.active);
                    } else {
                        return true;
                    }
            }
        }
        return true;
    }
}
