/*
 * Lists the tasks that have a deferred signature and opens the finish flow for the one the user
 * taps. The tasks are read from a database cursor on a background thread and then handed to the UI
 * thread. While they load, the ViewSwitcher shows its next child, and showTaskList switches back
 * after it fills the list. A tap only does something for a task with a temporary status. In that
 * case the active finish fragments for "Finished" decide whether the overview or the signature
 * step is opened.
 */
package com.mivalin.nemofive.fragments;

import adapters.TaskAdapter;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ViewSwitcher;

import businessobjects.MAS.MinimalTask;
import businessobjects.MAS.Task;
import businessobjects.MAS.TaskTempStatus;
import businessobjects.MDS.Settings.FinishFragment;
import businessobjects.MDS.Translation;
import businessobjects.Registration.StateRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import comparator.AllocationComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import views.StickyListHeadersListView;

public class SignatureListFragment extends BaseFragment {

	private ViewSwitcher mTaskSwitchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("SignatureListFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTitle = Translation.Translate(inflater.getContext(), R.string.defersignaturelist);
		final View v = inflater.inflate(R.layout.tasklist, container, false);

		// The date-change control from the shared tasklist layout is hidden here.
		v.findViewById(R.id.changedate).setVisibility(View.GONE);

		mTaskSwitchView = v.findViewById(R.id.viewswitcher_load_history);
		// This switches away from the list while loading; showTaskList calls showPrevious to bring
		// it back.
		mTaskSwitchView.showNext();

		loadTaskList();

		StickyListHeadersListView list = mTaskSwitchView.findViewById(R.id.listview_task);
		list.setOnItemClickListener(taskSelected);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mTaskSwitchView = null;
	}

	private void loadTaskList() {
		final List<MinimalTask> tasks = new ArrayList<MinimalTask>();

		// The list is filled only on this thread and read on the UI thread after the loop ends.
		new Thread(() -> {
			Cursor taskCursor = NemoApplication.dbHelper.fetchDeferredSignatureTasks();
			if (taskCursor != null) {
				try {
					if (taskCursor.moveToFirst()) {
						while (!taskCursor.isAfterLast()) {
							tasks.add(MinimalTask.getInstance(taskCursor));
							taskCursor.moveToNext();
						}
					}
				} finally {
					if (taskCursor != null) {
						taskCursor.close();
					}
				}
			}

			// If the fragment has been detached by now, getActivity() is null and the loaded tasks
			// are dropped.
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(() -> showTaskList(tasks));
			}
		}).start();
	}

	private void showTaskList(List<MinimalTask> tasks) {
		// The view may have been destroyed while the thread ran; in that case the result is
		// ignored.
		if (mTaskSwitchView == null) {
			return;
		}
		final StickyListHeadersListView listView = mTaskSwitchView.findViewById(R.id.listview_task);

		// Sorting by AllocationComparator matches the "allocation" grouping key passed to the
		// adapter.
		Collections.sort(tasks, new AllocationComparator());

		final TaskAdapter adapter = new TaskAdapter(getActivity(), tasks, null, "allocation", null, null, false);

		listView.setAdapter(adapter);

		mTaskSwitchView.showPrevious();
	}

	public static BaseFragment newInstance() {

		return new SignatureListFragment();
	}

	private final AdapterView.OnItemClickListener taskSelected = (parent, clickedView, position, id) -> {
		clickedView.setSelected(true);

		// Items that come back null are ignored.
		final MinimalTask listItem = (MinimalTask)parent.getAdapter().getItem(position);

		if (listItem != null && getActivity() != null) {
			// fromList tells FinishFragmentBase that the flow was started from this list.
			Boolean fromList = true;
			Task task = NemoApplication.dbHelper.getMASObject(listItem._id, Task.class);
			TaskTempStatus tempStatus = NemoApplication.dbHelper.getTaskTempStatus(listItem._id);
			// Tasks without a temporary status do nothing when tapped.
			if(tempStatus != null) {
				StateRegistration tempState = tempStatus.createStateRegistration();

				int index = 0;
				int indexDeferredSignature = -1;
				int indexExtraFragment = -1;

				List<FinishFragment> fragmentList = NemoApplication.getSettings().getFinishFragments(task, "Finished");

				// Later matches overwrite earlier ones, so each index is the last active one of
				// its kind. For [overview, signature] the result is 0 and 1, and the overview
				// opens first. For [signature, overview] it is 1 and 0, and the signature opens.
				// With no active signature step, indexDeferredSignature stays -1, and neither
				// branch opens anything.
				for(FinishFragment fragment:fragmentList){
					if(fragment.getName().equals("overview") && fragment.isActive()){
						indexExtraFragment = index;
					}
					if((fragment.getName().equals("signature") && fragment.isActive()) || (fragment.getName().equals("customersignature") && fragment.isActive())){
						indexDeferredSignature = index;
					}
					index++;
				}

				// Show the overview first when it comes before the signature
				if(indexExtraFragment != -1 && indexExtraFragment < indexDeferredSignature){
					((MainActivity)getActivity()).showFragment(FinishFragmentBase.newInstance(indexExtraFragment, task, tempState, fromList));
				}else if(indexDeferredSignature > -1){
					((MainActivity)getActivity()).showFragment(FinishFragmentBase.newInstance(indexDeferredSignature, task, tempState, fromList));
				}
			}
		}
	};
}
