/*
 * Marks whether something is approved; it starts as not approved.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Approval implements Serializable {

	private static final long serialVersionUID = -7857503330517037953L;
	public Boolean isapproved = false;

}
