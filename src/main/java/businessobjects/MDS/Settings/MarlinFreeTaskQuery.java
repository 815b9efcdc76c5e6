/*
 * Marks which task, call, execution-address, work-order and project fields a text search should
 * look in. getFields renders the marked names as one string, joined with commas through
 * Utils.join. By default only the task description and info and the four execution fields are
 * marked. MarlinFreeTasks calls getFields and sends the search only if the result is non-empty.
 */
package businessobjects.MDS.Settings;

import businessobjects.Utils;

import java.io.Serializable;

public class MarlinFreeTaskQuery implements Serializable {

	private static final long serialVersionUID = -5714651305438636334L;
	
	/**
	 * Every switch must stay non-null: getFields unboxes each one without a check, so a null
	 * throws NullPointerException.
	 */
	public Boolean taskid = false;
	public Boolean taskExternalcode = false;
  public Boolean taskreferenceid = false;
  public Boolean taskdescription = true;
  public Boolean taskinfo = true;

  public Boolean callinfo = false;
  public Boolean callintaker = false;

  public Boolean executionname = true;
  public Boolean executionstreet = true;
  public Boolean executionzipcode = true;
  public Boolean executioncity = true;

	public Boolean workorderid = false;
	public Boolean workorderexternalcode = false;
    public Boolean workorderreferenceid = false;

	public Boolean projectid = false;
	public Boolean projectexternalcode = false;
    public Boolean projectreferenceid = false;
	
    /**
     * Names are appended in the fixed order of these checks, not the order in which fields are
     * set. With the defaults, the result joins taskdescription, taskinfo, executionname,
     * executionstreet, executionzipcode and executioncity. If no switch is true, no join runs and
     * the initial empty string is returned unchanged.
     */
    public String getFields() {
        String fields = "";
        if (taskid) {
            fields = Utils.join(",", fields, "taskid");
        }
        if (taskExternalcode) {
            fields = Utils.join(",", fields, "taskExternalcode");
        }
        if (taskreferenceid) {
            fields = Utils.join(",", fields, "taskreferenceid");
        }
        if (taskdescription) {
            fields = Utils.join(",", fields, "taskdescription");
        }
        if (taskinfo) {
            fields = Utils.join(",", fields, "taskinfo");
        }
        if (callinfo) {
            fields = Utils.join(",", fields, "callinfo");
        }
        if (callintaker) {
            fields = Utils.join(",", fields, "callintaker");
        }
        if (executionname) {
            fields = Utils.join(",", fields, "executionname");
        }
        if (executionstreet) {
            fields = Utils.join(",", fields, "executionstreet");
        }
        if (executionzipcode) {
            fields = Utils.join(",", fields, "executionzipcode");
        }
        if (executioncity) {
            fields = Utils.join(",", fields, "executioncity");
        }
        if (workorderid) {
            fields = Utils.join(",", fields, "workorderid");
        }
        if (workorderexternalcode) {
            fields = Utils.join(",", fields, "workorderexternalcode");
        }
        if (workorderreferenceid) {
            fields = Utils.join(",", fields, "workorderreferenceid");
        }
        if (projectid) {
            fields = Utils.join(",", fields, "projectid");
        }
        if (projectexternalcode) {
            fields = Utils.join(",", fields, "projectexternalcode");
        }
        if (projectreferenceid) {
            fields = Utils.join(",", fields, "projectreferenceid");
        }
        return fields;
    }
}
