/*
 * Orders team members with the leader first, matching member against the leader ignoring case, and
 * all others by TeamMember's natural order.
 */
package comparator;

import businessobjects.MAS.TeamMember;

import java.util.Comparator;

public class TeamMemberComparator implements Comparator<TeamMember> {

	private final String mTeamLeader;

	public TeamMemberComparator(String aTeamLeader) {

		mTeamLeader = aTeamLeader;
	}

	@Override
	public int compare(TeamMember m1, TeamMember m2) {
		if (m1.member.equalsIgnoreCase(mTeamLeader) && !m2.member.equalsIgnoreCase(mTeamLeader)) {
			return -1;
		} else if (m2.member.equalsIgnoreCase(mTeamLeader) && !m1.member.equalsIgnoreCase(mTeamLeader)) {
			return 1;
		} else {
			// Also reached when both members or neither match the leader.
			return m1.compareTo(m2);
		}
	}
}
