/*
 * Describes a code with a description, optional company and task-type restrictions, and a sequence
 * number used for ordering. Lists sort by sequence number first and then by description. The
 * belongsToCompany and has helpers test whether a code applies to a given company or task type.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.List;

public class CodeType implements Serializable, Comparable<Object> {

	private static final long serialVersionUID = -5842281741399156754L;
	public String externalcode;
	public String description;

	public String companyid;
	public String internalcode;
	public Integer sequencenr;
	public Boolean iswork;
	public Boolean isbillable;
	public List<String> tasktypes;

	public CodeType() {
	}

	public CodeType(String externalcode, String description) {
		this.externalcode = externalcode;
		this.description = description;
	}

	@Override
	public String toString() {
		return this.description;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int compareTo(Object another) {

		// A null sequence number sorts before a set one. When both are null, the descriptions
		// decide case-insensitively, again with null first; e.g. (null, "b") sorts before (1,
		// "a").
		CodeType other = (CodeType) another;

		if (sequencenr != null && other.sequencenr != null)
			return sequencenr.compareTo(other.sequencenr);
		else if (sequencenr == null && other.sequencenr != null)
			return -1;
		else if (sequencenr != null)
			return 1;

		if (description != null && other.description != null)
			return description.compareToIgnoreCase(other.description);
		else if (description == null && other.description != null)
			return -1;
		else if (description != null)
			return 1;

		return 0;

	}

	public boolean belongsToCompany(final String company) {
		return (this.companyid != null && this.companyid.equalsIgnoreCase(company));
	}

	public boolean hasEmptyCompany() {
		return this.companyid == null || this.companyid.isEmpty();
	}

	/**
	 * Matches any listed task type case-insensitively; a null list counts as no match.
	 */
	public boolean hasTaskType(final String tasktype) {
		if (this.tasktypes != null) {
			for (String tt : this.tasktypes) {
				if (tt.equalsIgnoreCase(tasktype))
					return true;
			}
			return false;
		} else
			return false;

	}

	public boolean hasEmptyTaskType() {
		return this.tasktypes == null || this.tasktypes.isEmpty();
	}
}
