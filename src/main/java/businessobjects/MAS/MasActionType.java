package businessobjects.MAS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MasActionType implements Serializable, Comparable<MasActionType> {

	private static final long serialVersionUID = -5275597613615806970L;

	/**
	 * ActionID in MDS.
	 */
	public String externalactionid;

	/**
	 * Id of the related object in MDS this may be empty for some actions when
	 * this is the case the objectdescription should be used by the mobile
	 * application to describe the action.
	 */
	public String externalobjectid;

	/**
	 * Type of the related object e.g.: productionunit, taskbundle, photoid
	 */
	public String objecttype;

	/**
	 * Long description of the action to be shown in the application.
	 */
	public String actiondescription;

	/**
	 * The sequencenr to determine the order of the actions
	 */
	public int actionsequencenr;

	private List<MasActionElementType> actionelements;

	/**
	 * any properties that need to be send to the mobile application
	 */
	public final List<MasActionObjectPropertyType> objectproperties = new ArrayList<MasActionObjectPropertyType>();

	public String actionstatusmobileuser;

	public String actionstatusmobileusername;

	public Date actionstatusdatetime;

	public String externalactionstatuscode;

	public String externalactionstatusdescription;

	public String actionfollowup;

	public boolean filter(String lcase) {
		// check normal strings
		if (actiondescription.toLowerCase(Locale.US).contains(lcase) || objecttype.toLowerCase(Locale.US).contains(lcase))
			return true;
		// check object properties
		for (MasActionObjectPropertyType oProp : objectproperties) {
			if (oProp.objectpropertyname.toLowerCase(Locale.US).contains(lcase)
					|| oProp.objectpropertyvalue.toLowerCase(Locale.US).contains(lcase))
				return true;
		}
		return false;
	}

	public List<MasActionElementType> getActionElements() {
		if (actionelements == null)
			actionelements = new ArrayList<MasActionElementType>();
		Collections.sort(actionelements);
		return actionelements;
	}

	@Override
	public int compareTo(MasActionType another) {
		return (actionsequencenr - another.actionsequencenr);
	}

}
