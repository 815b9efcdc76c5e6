/*
 * Describes a work team with a description, leader login, external code and member list, and looks
 * up members' and the leader's names through the application database helper.
 */
package businessobjects.MAS;

import businessobjects.MDS.MDSResource;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.util.List;

public class PlannedTeam implements Serializable {
	private static final long serialVersionUID = -7929409334687426878L;

	public String description;
	
	public String teamleader;
	
	public String externalcode;
	
	public List<TeamMember> teammembers;

	@Override
	public String toString() {
		// Falls back from description to external code to an empty string, so the result is never
		// null.
		return description != null ? description : (externalcode != null ? externalcode : "");
	}
	
	/**
	 * Loads every resource once, then gives each member the first and last name of the first
	 * resource whose login name matches, ignoring case; members without a match keep their current
	 * names.
	 */
	public void initTeamMemberFullNames() {
		List<MDSResource> objectsList = NemoApplication.dbHelper.getAllObjects(MDSResource.class, null, null);
		if (teammembers != null && objectsList != null) {
			for (TeamMember tm : teammembers) {
				for (MDSResource res : objectsList) {
					if (res.loginname != null && res.loginname.equalsIgnoreCase(tm.member)) {
						tm.firstname = res.firstname;
						tm.lastname = res.lastname;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when no leader is set, an empty string when no resource has that login name,
	 * and otherwise the resource's own text form.
	 */
	public String getTeamLeaderFullName() {
		if (this.teamleader == null || this.teamleader.isEmpty()) {
			return null;
		}
		
		MDSResource res = NemoApplication.dbHelper.getResourceByLoginName(this.teamleader);
		if (res != null) {
			return res.toString();
		} 
		return "";
	}
	
	public boolean isTeamLeader() {
		// The current user is the leader when their name equals the leader login, ignoring case.
		return this.teamleader != null && this.teamleader.equalsIgnoreCase(Utils.username);
	}
	
}
