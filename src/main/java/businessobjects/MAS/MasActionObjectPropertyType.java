package businessobjects.MAS;

import java.io.Serializable;

public class MasActionObjectPropertyType implements Serializable {

	private static final long serialVersionUID = 188983681589183268L;

	/**
	 * Name of the property
	 */
	public String objectpropertyname;

	/**
	 * Value of the property
	 */
	public String objectpropertyvalue;

}
