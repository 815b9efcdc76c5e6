/*
 * Wraps a ReasoncodeLogistics as a serializable pair of external code and description, for use as
 * a transaction's reason.
 */
package businessobjects.DAS;

import businessobjects.MDS.ReasoncodeLogistics;

import java.io.Serializable;

public class LogisticsReason implements Serializable {
	private static final long serialVersionUID = 4922149372088029073L;

	private String externalcode;
	private String description;

	public LogisticsReason(ReasoncodeLogistics source) {
		// A null source is allowed and gives a reason whose code and description are both null.
		if (source != null) {
			this.externalcode = source.externalcode;
			this.description = source.description;
		}
	}

	public void setExternalcode(String externalcode) {
		this.externalcode = externalcode;
	}

	public String getExternalcode() {
		return externalcode;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

}
