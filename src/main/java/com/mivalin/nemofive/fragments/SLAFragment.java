/*
 * Shows the deadlines of a task's current SLA in a list and lets the user switch the task to
 * another SLA code or set a status on a single deadline. Every change is saved as SLARegistration
 * records that are marked dirty. The save returns a task, which goes back into updateTask so the
 * list is rebuilt from it. After each save a manual SyncWorker run is started, and
 * dbHelper.taskChanged is called when the edited task is the current one. updateTask only touches
 * views while mFrameLayout is set, which is between onCreateView and onDestroyView.
 */
package com.mivalin.nemofive.fragments;

import adapters.SLAAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import businessobjects.MAS.Deadline;
import businessobjects.MAS.MAS;
import businessobjects.MAS.SLA;
import businessobjects.MAS.Task;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.Reasoncode;
import businessobjects.MDS.ReasoncodeSLAUnfinished;
import businessobjects.MDS.ReasoncodeSLAWaiting;
import businessobjects.MDS.SLACode;
import businessobjects.MDS.SLAStatuscode;
import businessobjects.MDS.Translation;
import businessobjects.Registration.SLARegistration;
import businessobjects.Time;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.dialogs.SLAChangeDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import workers.SyncWorker;

public class SLAFragment extends BaseFragment {
	/** Parent container */
	private FrameLayout mFrameLayout;
	
	/**
	 * Taken from mTask.getCurrentSLA() in updateTask, and replaced by the new SLA after a code
	 * change; null hides the list and makes the edit item do nothing.
	 */
	private SLA mSLA;
	
	private Task mTask;

	private List<MDSResource> mResourceList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("SLAFragment");

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// The layout is wrapped in a fragment-owned FrameLayout so updateTask can find the list
		// through mFrameLayout later; inflate with attachToRoot false and then addView attaches it
		// once.
		mFrameLayout = new FrameLayout(inflater.getContext());

		final View v = inflater.inflate(R.layout.slalist, mFrameLayout, false);

		mFrameLayout.addView(v);

		if (mTaskID != null) { 
			// mTaskID comes from BaseFragment; the resource list is still unset at this point, and
			// onResume calls updateTask again after it has been loaded.
			updateTask(NemoApplication.dbHelper.getMASObject(mTaskID, Task.class));
		}
		
		mResourceList = NemoApplication.dbHelper.getAllObjects(MDSResource.class, null, null);

		return mFrameLayout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With the field cleared, later updateTask calls, such as from a save after the view is
		// gone, only store the task and leave the views alone.
		mFrameLayout = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (getContext() != null) {
			MenuItem editItem = menu.add(Menu.NONE, R.id.edit_sla, 1, Translation.Translate(getContext(), R.string.edit));

			editItem.setIcon(R.drawable.pencil);
			editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.edit_sla) {
			if ( getActivity() != null && mSLA != null) {
				// The task's company ID is only handed to the dialog when the slaCompany setting
				// is on; otherwise null is passed.
				String companyID = NemoApplication.getSettings().slaCompany() ? mTask.companyid: null;

				((MainActivity)getActivity()).showDialogFragment(SLAChangeDialog.newInstance(mSLA.externalcode, companyID, onDialogResult));
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private final SLAChangeDialog.SLADialogListener onDialogResult = new SLAChangeDialog.SLADialogListener() {
		@Override
		public void onDialogOkClick(final SLACode selectedSLACode, final Reasoncode selectedReason, final String reason) {
			// If the dialog returns the same code (compare result 0), nothing is saved or synced.
			if ( mSLA.compareToSLACode(selectedSLACode) != 0 ) {
				SLA newSLA = new SLA(selectedSLACode);
				List newRegistrations = new ArrayList<>();
				// The first registration records the code change itself, with the chosen reason
				// and the free text.
				SLARegistration newSLAStateReg = new SLARegistration(Time.now(), newSLA, selectedReason);
				newSLAStateReg.text = reason;
				newSLAStateReg.setDirty(true);
				
				newRegistrations.add(newSLAStateReg);
				
				// Deadlines without a status registration yet are opened
				for(Deadline deadline:newSLA.deadlines) {
					// Deadlines with a null externalcode are skipped, and deadlines that already
					// have a status registration on the task keep it. Each remaining one gets its
					// own "Open" registration on an SLA copy that holds only that deadline, so a
					// new SLA with three fresh deadlines produces four registrations in all.
					if ((deadline.externalcode != null) && (mTask.getLastSLAStatusRegistration(deadline.externalcode) == null)) {
						
						SLA statusSLA = new SLA(newSLA.externalcode, newSLA.description);
						SLAStatuscode deadlineStatus = SLAStatuscode.fromInternalCode("Open");
						statusSLA.deadlines.add(deadline);
						SLARegistration newSLADeadlineReg = new SLARegistration(Time.now(), statusSLA, deadlineStatus, selectedReason);
						
						newSLADeadlineReg.setDirty(true);
						newRegistrations.add(newSLADeadlineReg);
					}
				}
				
				mSLA = newSLA;
				
				// saveRegistrations stores the batch for the task and returns the task that the
				// list is rebuilt from.
				updateTask(NemoApplication.dbHelper.saveRegistrations(newRegistrations, mTask._id));
				
				if ( getContext()!= null ) {
					SyncWorker.startWorkerManual(getContext().getApplicationContext());
				}
				
				// The fragment's context is cast to MainActivity as the host; with no context the
				// current-task check is skipped.
				Task current = getContext() != null ? NemoApplication.dbHelper.getCurrentTask((MainActivity)getContext()) : null;
				if(current != null && mTask._id.equals(current._id))
					NemoApplication.dbHelper.taskChanged((MainActivity)getContext());
			}
		}
	};

	/**
	 * Without a taskID no arguments are set, so the fragment has no task to show.
	 */
	public static BaseFragment newInstance(UUID taskID) {
		SLAFragment fragment = new SLAFragment();
		if ( taskID != null ) {
			Bundle arguments = new Bundle();
			arguments.putSerializable("TASKID", taskID);

			fragment.setArguments(arguments);
		}

		return fragment;
	}

	public void updateTask(final Task task) {
		mTask = task;
		if (mFrameLayout != null ) {
			final ListView view = mFrameLayout.findViewById(R.id.list_sla);

			// The SLA is always derived from the task just passed in, which overrides any mSLA set
			// by the caller.
			mSLA = mTask != null ? mTask.getCurrentSLA() : null;

			// The edit menu item is only added once a view exists to show the SLA.
			setHasOptionsMenu(true);
			
			if (mSLA != null) {
				// The adapter reports status button presses back through onSLAStatusChange.
				view.setAdapter(new SLAAdapter(getContext(), mSLA.deadlines, mTask, mResourceList, onSLAStatusChange));
			} else {
				view.setAdapter(null);
			}
		}
	}

	public final SLAAdapter.OnSLAStatusListener onSLAStatusChange = new SLAAdapter.OnSLAStatusListener() {

		@Override
		public void onWaiting(final View view, final Deadline deadline) {
			if ( getContext() != null ) {
				// Waiting reasons are fetched unfiltered and sorted in their natural order before
				// the user picks one; the dialog result is saved as a "Waiting" status.
				List codes = MAS.getCodes(ReasoncodeSLAWaiting.class, null, null);
				Collections.sort(codes);

				Dialogs.ChooseCode(getContext(),
						Translation.Translate(getContext(), R.string.choose_reason),
						codes, Translation.Translate(getContext(), R.string.choose_reason),
						true, true, (selectedItem, text) -> {
							saveSLAStatus(deadline, "Waiting", (Reasoncode) selectedItem, text);
						});
			}
		}

		@Override
		public void onOpen(final View view, final Deadline deadline) {
			saveSLAStatus(deadline, "Open", null, null);
		}

		@Override
		public void onFinish(final View view, final Deadline deadline) {
			// A deadline met on time is finished at once with no reason. A late one first asks for
			// an unfinished reason, and with no context nothing is saved.
			if ( mTask.isDeadlineOnTime(deadline) ) {
				saveSLAStatus(deadline, "Finished", null, null);
			} else if ( getContext() != null ) {
				List codes = MAS.getCodes(ReasoncodeSLAUnfinished.class, null, null);
				Collections.sort(codes);

				Dialogs.ChooseCode(getContext(),
						Translation.Translate(getContext(), R.string.choose_reason),
						codes, Translation.Translate(getContext(), R.string.choose_reason),
						true, true, (selectedItem, text) -> {
							saveSLAStatus(deadline, "Finished", (Reasoncode) selectedItem, text);
						});
			}
		}
	};

	/**
	 * mSLA and mTask must be set. The registration carries a copy of the current SLA's code and
	 * description that holds only the one deadline, so the status applies to that deadline alone.
	 */
	private void saveSLAStatus(final Deadline deadline, final String status, Reasoncode reason, String text) {
				SLA statusSLA = new SLA(mSLA.externalcode, mSLA.description);
				SLAStatuscode deadlineStatus = SLAStatuscode.fromInternalCode(status);
				statusSLA.deadlines.add(deadline);
				SLARegistration newSLAReg = new SLARegistration(Time.now(), statusSLA, deadlineStatus, reason);
				newSLAReg.text = text;
				newSLAReg.setDirty(true);

		updateTask(NemoApplication.dbHelper.saveRegistration(newSLAReg, mTask._id));
		
		if ( getContext() != null ) {
			SyncWorker.startWorkerManual(getContext().getApplicationContext());
		}
		
		Task current = getContext() != null ? NemoApplication.dbHelper.getCurrentTask((MainActivity)getContext()) : null;
		if(current != null && mTask._id.equals(current._id))
			NemoApplication.dbHelper.taskChanged((MainActivity)getContext());
	}



	@Override
	public void onResume() {
		super.onResume();

		// Reloads the task on every resume so that changes saved elsewhere show in the list.
		updateTask(NemoApplication.dbHelper.getMASObject(mTaskID, Task.class));
	}

}
