/*
 * Four package-private boxed switches with no defaults, so each is null until set.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

public class TeamMemberRegistrations implements Serializable {

	private static final long serialVersionUID = 2161086381899086205L;
	Boolean hours;
	Boolean materials;
	Boolean forms;
	Boolean all;
}
