/*
 * Orders MAS action types by the rank of their state in the given Task, then by external object
 * id, then by sequence number. These are the keys of sequence ordering, with the state rank
 * leading instead.
 */
package comparator;

import businessobjects.MAS.MasActionType;
import businessobjects.MAS.Task;
import businessobjects.Registration.ActionStateRegistration;

import java.util.Comparator;

public class ActionStatusComparator implements Comparator<MasActionType> {

	private final Task mTask;

	public ActionStatusComparator(Task aTask) {
		this.mTask = aTask;
	}

	@Override
	public int compare(MasActionType ma1, MasActionType ma2) {
		int value1 = getStatusNo(mTask.getActionState(ma1));
		int value2 = getStatusNo(mTask.getActionState(ma2));
		// Lower ranks come first, so an action with no state (0) precedes New (1), and Finished
		// (4) ends last.
		int result = Integer.compare(value1, value2);
		if (result == 0) {
			// A missing id sorts before a present one; with both ids missing the sequence number decides.
			if (ma1.externalobjectid != null && ma2.externalobjectid != null) {
				result = ma1.externalobjectid.compareTo(ma2.externalobjectid);
			} else if (ma1.externalobjectid != null) {
				result = 1;
			} else if (ma2.externalobjectid != null) {
				result = -1;
			}
		}
		if (result == 0) {
			if (ma1.actionsequencenr > ma2.actionsequencenr) {
				result = 1;
			} else if (ma1.actionsequencenr < ma2.actionsequencenr) {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * New 1, Started 2, Unfinished 3, Finished 4, ignoring case; a null state, a deleted one or an
	 * unknown code ranks 0.
	 */
	private int getStatusNo(ActionStateRegistration state) {
		if ((state != null) && !state._deleted) {
			if (state.code.internalcode.equalsIgnoreCase("New")) {
				return 1;
			} else if (state.code.internalcode.equalsIgnoreCase("Started")) {
				return 2;
			} else if (state.code.internalcode.equalsIgnoreCase("Unfinished")) {
				return 3;
			} else if (state.code.internalcode.equalsIgnoreCase("Finished")) {
				return 4;
			}
		}
		return 0;
	}

}
