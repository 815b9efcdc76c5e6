/*
 * Turns four task-class switches into a comma-joined URL parameter, falling back to "alltasks"
 * when all four are on or none is.
 */
package businessobjects.MDS.Settings;

import businessobjects.Utils;

public class TaskClassSync {

	public static final String defaultUrlParam = "alltasks";

	Boolean blockade;
	Boolean service;
	Boolean project;
	Boolean timesheet;
	
	public String getUrlParam() {
		// All four must be non-null, as they are unboxed unchecked. Example: with only blockade
		// and project true, the result joins "blockadetasks" and "projecttasks". With all false,
		// urlParam stays null and the default is returned.
		if (blockade && service && project && timesheet)	return defaultUrlParam;
		
		String urlParam=null;
		
		if (blockade)										urlParam = Utils.join(",", null, "blockadetasks");
		if (service)										urlParam = Utils.join(",", urlParam, "servicetasks");
		if (project)										urlParam = Utils.join(",", urlParam, "projecttasks");
		if (timesheet)										urlParam = Utils.join(",", urlParam, "timesheettasks");
		
		if (urlParam != null) return (urlParam);
		else return (defaultUrlParam);
	}
}
