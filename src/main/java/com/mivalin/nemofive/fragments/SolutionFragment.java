/*
 * Shows a task's solution registrations and opens SolutionEditFragment to add or edit one.
 * onCreateView loads the task and ignores it if it is finished. Otherwise it lists the non-deleted
 * registrations, sorted. If there are none and directEdit is on, it goes straight to the editor,
 * first starting the task when it is neither started nor a "Timesheet". mLoadedBefore separates
 * the first view creation from later ones, so returning with still no registrations pops the back
 * stack instead of reopening the editor. Editing and adding also start an unstarted task first and
 * open the editor from the start callback.
 */
package com.mivalin.nemofive.fragments;

import adapters.SolutionListAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import businessobjects.MAS.Registration;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.SolutionRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import views.DiscloseImageView;

public class SolutionFragment extends FinishFragmentBase {
	protected SolutionListAdapter mSolutionListAdapter;

	/**
	 * Set after the first view creation for an unfinished task; later creations with no
	 * registrations go back instead of opening the editor.
	 */
	protected boolean mLoadedBefore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("SolutionFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTitle = Translation.Translate(inflater.getContext(),R.string.solutions);

		if( mTaskID != null ) {
			mTask =  NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
		}

		View view = inflater.inflate(R.layout.finishsolutionlist, container, false);
		// voet verborgen
		view.findViewById(R.id.bottombar).setVisibility(View.GONE);

		if( mTask != null && !mTask.isTaskFinished() ) {
			// Deleted registrations are removed, so they are neither shown nor counted in the
			// empty check.
			List<SolutionRegistration> registrations = Registration.filterDeleted( mTask.getSolutions() );
			// Als er geen Regs zijn en direct Edit staat aan, naar regel editfragment gaan
			if( registrations.isEmpty() && NemoApplication.getSettings().directEdit() ) {
				if( !mLoadedBefore ) {
					if( !mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
						// After the start, doCallback opens an empty editor; cancelCallback pops
						// the back stack.
						mTask.startTask((MainActivity) getActivity(), "Started", doCallback, cancelCallback);
					} else {
						openSolutionEdit(null);
					}
				} else {
					if (getActivity() != null) {
						((MainActivity) getActivity()).popBackStack();
					}
				}
			} else {
				Collections.sort(registrations);
				// fill list adapter
				mSolutionListAdapter = new SolutionListAdapter(inflater.getContext(), registrations);
				ListView listSolutions = view.findViewById(R.id.list_solutions);
				listSolutions.setOnItemClickListener(SolutionSelected);
				listSolutions.setAdapter(mSolutionListAdapter);
				// plus
				DiscloseImageView imageAdd = view.findViewById(R.id.discloseimage_add);
				// With the oneSolution setting on, the add button is hidden once a registration
				// exists.
				if( mSolutionListAdapter.getCount() >= 1 && NemoApplication.getSettings().oneSolution() ) {
					imageAdd.setVisibility(View.GONE);
				} else {
					imageAdd.setOnClickListener(onclick);
				}
			}
			mLoadedBefore = true;
		}

		return view;
	}

	protected final Callable<Void> doCallback = new Callable<Void>() {
		@Override
		public Void call() {
			openSolutionEdit(null);
			return null;
		}
	};

	private final Callable<Void> cancelCallback = new Callable<Void>() {
		@Override
		public Void call() {
			if (getActivity() != null) {
				((MainActivity) getActivity()).popBackStack();
			}
			return null;
		}
	};

	protected void trySolutionEdit(final SolutionRegistration registration) {
		if( mTaskID != null ) {
			// The task is reloaded so the started check uses the stored state, not the copy loaded
			// in onCreateView.
			mTask =  NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
		}
		if( mTask != null ) {
			if( !mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
				Callable<Void> callback = new Callable<Void>() {
					@Override
					public Void call() {
						openSolutionEdit(registration);
						return null;
					}
				};
				// The editor opens only from the callback passed to startTask, not directly.
				mTask.startTask((MainActivity) getActivity(), "Started", callback);
			} else {
				openSolutionEdit(registration);
			}
		}
	}

	protected void addSolution() {
		if( mTaskID != null ) {
			mTask =  NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
		}
		if( mTask != null ) {
			if( !mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
				Callable<Void> callback = new Callable<Void>() {
					@Override
					public Void call() {
						openSolutionEdit(null);
						return null;
					}
				};
				mTask.startTask((MainActivity) getActivity(), "Started", callback);
			} else {
				openSolutionEdit(null);
			}
		}
	}

	protected void openSolutionEdit(SolutionRegistration registration) {
		// A null registration sends a null solution id, so the editor creates a new registration.
		if (getActivity() != null) {
			((MainActivity) getActivity()).showFragment(SolutionEditFragment.newInstance(mTask.getId(), (registration != null ? registration.getId() : null)));
		}
	}

	//#region onItemClick
	protected final AdapterView.OnItemClickListener SolutionSelected = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			view.setSelected(true);
			if(mSolutionListAdapter != null) {
				SolutionRegistration solution = mSolutionListAdapter.getItem(position);
				if(solution != null) {
					// Approved registrations cannot be opened; the user gets a warning instead.
					if (!solution.getIsApproved()) {
						trySolutionEdit(solution);
					} else if (getContext() != null){
						Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.registration_approved), Translation.Translate(getContext(), R.string.ok), null);
					}
				}
			}
		}
	};
	//#endregion

	//#region onClick
	private final View.OnClickListener onclick = view -> {
        if( view.getId() == R.id.discloseimage_add ) {
            addSolution();
        }
    };
	//#endregion


	public static BaseFragment newInstance(UUID taskID) {
		SolutionFragment fragment = new SolutionFragment();
		// Without a task id no arguments are set, and the fragment then loads no task.
		if (taskID != null) {
			Bundle args = new Bundle();
			args.putSerializable("TASKID", taskID);
			fragment.setArguments(args);
		}
		return fragment;
	}
}
