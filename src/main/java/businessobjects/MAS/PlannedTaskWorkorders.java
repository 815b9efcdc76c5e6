/*
 * Holds a list of task ids and a list of work order codes, both created empty so callers can add
 * to them at once.
 */
package businessobjects.MAS;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlannedTaskWorkorders {
	public List<UUID> tasks;
	public List<String> workorders;
	
	public PlannedTaskWorkorders() {
		tasks = new ArrayList<UUID>();
		workorders = new ArrayList<String>();
	}
}
