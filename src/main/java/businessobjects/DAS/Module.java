/*
 * Holds the name and workflow status of one processing step attached to a registration, together
 * with the status values used as plain strings.
 */
package businessobjects.DAS;

import businessobjects.MAS.Duration;

import java.io.Serializable;

public class Module implements Serializable {
  	private static final long serialVersionUID = -3684784892898690733L;
	public static final String VERIFIED = "verified";
	public static final String APPROVED = "approved";
	public static final String AUTHORIZED = "authorized";
	public static final String EXPORTED = "exported";

	/**
	 * Only name and status are set here. The duration and the start and finish dates stay null
	 * until assigned.
	 */
	public Module(String _name, String _status) {
    	this.name = _name; this.status = _status;
    }

	public String name;
	public String status;
	public Duration duration;
	public String startdate;
	public String finishdate;
}
