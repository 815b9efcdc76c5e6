/*
 * Orders MAS action types by sequence number, then by the rank of the task's recorded state for
 * each action, then by external object id. The Task given at construction supplies the states
 * through getActionState, so one comparator instance serves the actions of that task.
 */
package comparator;

import businessobjects.MAS.MasActionType;
import businessobjects.MAS.Task;
import businessobjects.Registration.ActionStateRegistration;

import java.util.Comparator;

public class ActionSequenceComparator implements Comparator<MasActionType> {

	private final Task mTask;

	public ActionSequenceComparator(Task aTask) {
		this.mTask = aTask;
	}

	@Override
	public int compare(MasActionType ma1, MasActionType ma2) {
		// Ascending sequence number is the primary key; e.g. 3 sorts before 5 whatever the states
		// are.
		int result = Integer.compare(ma1.actionsequencenr, ma2.actionsequencenr);
		if (result == 0) {
			int value1 = getStatusNo(mTask.getActionState(ma1));
			int value2 = getStatusNo(mTask.getActionState(ma2));
			if (value1 > value2) {
				result = 1;
			} else if (value1 < value2) {
				result = -1;
			}
		}
		if (result == 0) {
			// Ids are compared when both are present; a missing id sorts first.
			if (ma1.externalobjectid != null && ma2.externalobjectid != null) {
				result = ma1.externalobjectid.compareTo(ma2.externalobjectid);
			} else if (ma1.externalobjectid != null) {
				result = 1;
			} else if (ma2.externalobjectid != null) {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Ranks New 1, Started 2, Unfinished 3, Finished 4, matched ignoring case; a null state, a
	 * deleted one or any other code gives 0, so actions without a live state precede New ones.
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
