package businessobjects.MAS;

import java.io.Serializable;

public class MasDistribution implements Serializable {

	private static final long serialVersionUID = 1154203919639697999L;

	/**
	 * ExternalLocationID where the equipment is located.
	 */
	public String externalcode;

	/**
	 * Longer description of where the location is
	 */
	public String description;

	/**
	 * Bundlecode of the equipment that belongs to this distribution location
	 */
	public String bundlecode;

	/**
	 * Reference of the equipment
	 */
	public String reference;

	@Override
	public String toString() {
		if (description != null)
			return description;
		return "";
	}

	public String getDescription() {
		if (description == null)
			return "";
		return description;
	}

}
