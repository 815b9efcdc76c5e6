/*
 * Six primitive boolean switches named after task-list orderings, all false by default and never
 * null.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

public class TaskOrder implements Serializable {

	private static final long serialVersionUID = -7482238414230221091L;
	public boolean allocation = false;
	public boolean status = false;
	public boolean location = false;
	public boolean project = false;
	public boolean priority = false;
    public boolean history = false;
}
