/*
 * Lists tasks that still have unapproved registrations, either timesheet and project tasks to
 * approve or indirect tasks, and lets the user approve all listed tasks at once. The list type
 * comes from the arguments and decides the title, the query, whether the approve button bar shows
 * and the mode in which the task details pager opens. loadTasks queries the database on a
 * background thread, turns the rows into MinimalTask entries and posts them to showTaskList on the
 * UI thread. approveTasks is reached through a confirm dialog, walks the adapter's items and
 * reloads the list when it stops early.
 */
package com.mivalin.nemofive.fragments;

import adapters.NemoDbAdapter;
import adapters.TaskAdapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ViewSwitcher;

import businessobjects.MAS.Allocation;
import businessobjects.MAS.MinimalTask;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import comparator.AllocationComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import views.DiscloseImageView;
import views.StickyListHeadersListView;

public class ApproveListFragment extends BaseFragment {

	public static final String TO_APPROVE = "toApprove";
	public static final String TIMESHEET_INDIRECT = "timesheetIndirect";
	private static final String LISTTYPE = "listtype";
	private View mApproveListView;
	private String mListtype;
	/**
	 * Any list type other than TO_APPROVE opens the details in TIMESHEET_INDIRECT mode, which
	 * matches the default set in onCreateView.
	 */
	private final AdapterView.OnItemClickListener taskSelected = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			view.setSelected(true);
			MinimalTask task = (MinimalTask) parent.getAdapter().getItem(position);
            if (task != null && getActivity() != null) {
                ((MainActivity) getActivity()).showFragment(TaskDetailsPager.newInstance(task._id, !mListtype.equals(TO_APPROVE) ? TIMESHEET_INDIRECT : TO_APPROVE));
            }
		}
	};
	/**
	 * Approval runs only when the dialog reports the OK button; cancel does nothing.
	 */
	public final View.OnClickListener onClick = view -> {
        Context context = getContext();
        if (context != null) {
            Dialogs.Confirm(context, Translation.Translate(context, R.string.confirm),
                    Translation.Translate(context, R.string.confirm_approved),
                    Translation.Translate(context, R.string.cancel),
                    Translation.Translate(context, R.string.ok),
                    result -> {
                if (result.getId() == R.id.okButton) {
                    approveTasks();
                }
            });
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("ApproveListFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Missing arguments or a missing string leave the indirect timesheet list, which also
		// hides the button bar below.
		mListtype = TIMESHEET_INDIRECT;
		if (getArguments() != null && getArguments().getString(LISTTYPE) != null)
		{
			mListtype = getArguments().getString(LISTTYPE);
		}
		if (mListtype != null && mListtype.equals(TO_APPROVE)) {
            mTitle = Translation.Translate(inflater.getContext(), R.string.approvelist);
        } else {
            mTitle = Translation.Translate(inflater.getContext(), R.string.timesheettasks);
        }

		mApproveListView = inflater.inflate(R.layout.approvelist, container, false);

		loadTasks(mApproveListView);

		DiscloseImageView button = mApproveListView.findViewById(R.id.saveButton);
		button.setOnClickListener(onClick);

		mApproveListView.findViewById(R.id.buttonBar).setVisibility(!mListtype.equals(TO_APPROVE) ? View.GONE : View.VISIBLE);

		return mApproveListView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mApproveListView = null;
	}

	private void loadTasks(View view) {
        final ViewSwitcher viewSwitcher = view.findViewById(R.id.viewswitcher_load_history);
        final List<MinimalTask> minimals = new ArrayList<>();

        // The switcher shows its next child while the query runs, and showTaskList switches back
        // with showPrevious once the list is ready.
        viewSwitcher.showNext();

        new Thread(() -> {
            String[] listfields = new String[]{"_id", "workorderid", "taskid", "latitude", "longitude", "state", "statetimestamp", "projectnumber", "projectpart", "allocations", "unapproved" };

            // Only the listed columns are read. TO_APPROVE fetches tasks of the "Timesheet" and
            // "Project" classes, and any other type fetches the indirect tasks.
            Cursor result = mListtype.equals(TO_APPROVE) ? NemoApplication.dbHelper.fetchTasksByClass(listfields, "Timesheet", "Project") :
													   NemoApplication.dbHelper.fetchIndirectTasks(listfields);

            if (result != null) {
				try {
					if (result.moveToFirst()) {
						while (!result.isAfterLast()) {

							List<Allocation> allocations = MinimalTask.getAllocationsFromJson(NemoDbAdapter.getFieldString(result, "allocations"));

							// A row is listed only when its unapprovedregistrationcount is above
							// 0, and then once per allocation, or once if it has none. For
							// example, a task with 3 allocations and 2 unapproved registrations
							// gives 3 entries, while a task with 0 unapproved registrations gives
							// none. getInstance is called per allocation, so each entry carries
							// its own allocation start and end.
							if (allocations.isEmpty()) {
								MinimalTask task = MinimalTask.getInstance(result);
								if (task.unapprovedregistrationcount > 0) {
									minimals.add(task);
								}
							} else {
								for (Allocation allocation : allocations) {
									MinimalTask task = MinimalTask.getInstance(result);
									if (task.unapprovedregistrationcount > 0) {
										task.allocation = allocation.timestamp;
										task.allocationend = allocation.stoptimestamp;
										minimals.add(task);
									}
								}
							}
							result.moveToNext();
						}
					}
				} finally {
					// The cursor is closed in finally, even when reading a row throws.
					result.close();
				}
            }

            // If the fragment was detached during loading, the result is dropped rather than
            // posted to the views.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> showTaskList(minimals, viewSwitcher));
            }
        }).start();

        StickyListHeadersListView list = view.findViewById(R.id.listview_task);
        // The click listener is set right away, before the background load finishes.
        list.setOnItemClickListener(taskSelected);
    }

    private void showTaskList(List<MinimalTask> minimalTasks, ViewSwitcher switcher) {
        StickyListHeadersListView list = switcher.findViewById(R.id.listview_task);
            // Entries are sorted with AllocationComparator before the TaskAdapter is built on the
            // UI thread.
            Collections.sort(minimalTasks, new AllocationComparator());
        list.setAdapter(new TaskAdapter(getActivity(), minimalTasks, null, "allocation", null, null, false));
        switcher.showPrevious();
    }

	private void approveTasks() {
		StickyListHeadersListView listView = mApproveListView.findViewById(R.id.listview_task);
		Task firstWithUnfinished = null;
		// Tasks are approved in list order until the first one whose getUnfinishedForms() is
		// non-null. Tasks before it stay approved, while it and those after it are left
		// unapproved. A task listed once per allocation is loaded and approved once per entry.
		for (MinimalTask item : ((TaskAdapter)listView.getAdapter()).getItems()) {
			Task t = NemoApplication.dbHelper.getMASObject(item._id, Task.class);
			if (t.getUnfinishedForms() != null) {
				firstWithUnfinished = t;
				break;
			}
			t.getRegistrations().setRegistrationsApproved(t);
		}

		// When every task was approved the fragment closes. Otherwise a warning is shown and the
		// list is queried again.
		if (firstWithUnfinished == null)
		{
			if (getActivity() != null)
				((MainActivity) getActivity()).popBackStack();
		} else {
            if (getContext() != null) {
                Dialogs.Alert(getContext(), Translation.Translate(getContext(),
                        R.string.warning), Translation.Translate(getContext(), R.string.unfinishedforms_multi_approve_warning),
                        Translation.Translate(getContext(), R.string.complete),
                        null);
            }
			loadTasks(mApproveListView);
		}
	}

	/**
	 * A null listtype sets no arguments, which gives the indirect timesheet list.
	 */
	public static BaseFragment newInstance(String listtype)	{
		ApproveListFragment approveListFragment = new ApproveListFragment();
		if (listtype != null) {
			Bundle b = new Bundle();
			b.putString(LISTTYPE, listtype);
			approveListFragment.setArguments(b);
		}

		return approveListFragment;
	}
}
