/*
 * Names a team member by code, with a flag for whether that member must be used, plus optional
 * first and last names.
 */
package businessobjects.MAS;

import businessobjects.Exclude;

import java.io.Serializable;

public class TeamMember implements Comparable<TeamMember>, Serializable {
    private static final long serialVersionUID = -578650845081883751L;

    public String member;
    public Boolean mustuse;
    @Exclude
    public String firstname;
    @Exclude
    public String lastname;

    /**
     * Uses the names when present, e.g. first name "Ann" with no last name gives "Ann"; with
     * neither name, the member code is shown.
     */
    @Override
    public String toString() {
        if (firstname == null && lastname == null)
            return member;
        else
            return firstname == null ? lastname : lastname == null ? firstname : firstname + " " + lastname;
    }

    @Override
    public int compareTo(TeamMember another) {
        return toString().compareToIgnoreCase(another.toString());
    }
}
