/*
 * Shows the forms that can be filled in for a task, or standalone forms when there is no task, and
 * opens the form editor when one is tapped. On the first view creation, createList starts a
 * background request through PhilRequest and reads forms of mFormType from the local database. It
 * can then filter them by the task's task type and add the task's own forms, before sorting them
 * and binding them to the list. A tap goes through tryFormEdit, which may start the task first,
 * and then openFormEdit. If the request is still running, the navigation is stored in philcallback
 * and runs when the request completes or fails. cancelRequest drops both callbacks and cancels the
 * request when the fragment is destroyed.
 */
package com.mivalin.nemofive.fragments;

import adapters.FormAdapter;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import businessobjects.MAS.FormRoot;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.MAS.SimpleFormRoot;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.FormsRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.net.GetCallback;
import com.mivalin.nemofive.net.PhilRequest;

import helpers.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class FormListFragment extends FinishFragmentBase {
	private final static String FORMTYPE = "formtype";
	protected List<SimpleFormRoot> mFormList;
	protected ViewSwitcher mLoadSwitcher; 
	protected String mFormType;

	protected GetCallback mCallback;
	protected Callable<Void> philcallback;
	protected boolean philLoading;
	protected AsyncTask mRequestAsyncTask;

	/**
	 * Marks the tapped row selected and looks up its SimpleFormRoot through the adapter. Only the
	 * form's name and the global unfinish setting are passed on.
	 */
	private final AdapterView.OnItemClickListener formSelected = (parent, view, position, id) -> {
		view.setSelected(true);

		if (parent.getAdapter() != null) {
			final SimpleFormRoot selected = (SimpleFormRoot) parent.getAdapter().getItem(position);

			if (selected != null)
				tryFormEdit(selected.getName(), NemoApplication.getSettings().isFormUnfinishEnabled());
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("FormListFragment");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// The task is reloaded from the database on every view creation, so the list reflects its
		// current stored state.
		if (mTaskID != null)
			mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

		if (getArguments() != null)
			mFormType = getArguments().getString(FORMTYPE);
		
		mTitle = Translation.Translate(inflater.getContext(), R.string.forms);
		
		final View view = inflater.inflate(R.layout.finishformlist, container, false);

		view.findViewById(R.id.bottombar).setVisibility(View.GONE);

		createList(view, formSelected);

		return view;
	}

	protected void createList(final View parent, final AdapterView.OnItemClickListener listener) {
		Cursor cursor = null;
		// tasktype is non-null only when the masterdataTaskType setting is on and a task exists.
		// It decides whether the filtering step below runs.
		String tasktype = NemoApplication.getSettings().masterdataTaskType() && mTask != null ? mTask.getTaskType() : null;

		mLoadSwitcher = parent.findViewById(R.id.viewswitcher_load_phil_db);

		// The list is built once per fragment instance. A recreated view reuses the cached list
		// and does not start another request.
		if (mFormList == null) {
			loadPhilDatabase();

			try {
				cursor = NemoApplication.dbHelper.fetchAllForms(mFormType);

				if (cursor != null) {
					mFormList = new ArrayList<SimpleFormRoot>();

					if (cursor.moveToFirst())
						while (!cursor.isAfterLast()) {
							mFormList.add(NemoApplication.dbHelper.getMASObjectFromCursor(cursor, SimpleFormRoot.class));
							cursor.moveToNext();
						}
				}
			} finally {
				// The cursor is closed even if reading a row throws.
				if (cursor != null)
					cursor.close();
			}

			if (tasktype != null) {
				final boolean masterdataAllowNull = NemoApplication.getSettings().masterdataAllowNull();

				// A form is kept if it lists tasktype, or if it has no task types at all and
				// masterdataAllowNull is on. For example, with tasktype "Repair", a form with null
				// tasktypes survives only when null is allowed.
				mFormList = new ArrayList<SimpleFormRoot>(Predicate.filter(mFormList,
						f -> f.hasTaskType(tasktype)
								|| ((masterdataAllowNull) && (f.tasktypes == null))));
			}

			// The task's own forms are added after filtering, so they are never filtered out.
			// mFormType is dereferenced here and below, so the fragment must carry a form type
			// argument, as newInstance supplies.
			if(mTask != null && !mFormType.equals("standalone")){
				mFormList.addAll(mTask.getSimpleForms());
			}
		}

		// Sorting uses SimpleFormRoot's natural order and runs on every view creation.
		Collections.sort(mFormList);
		
		// Stored form answers are fetched and passed to the adapter only for standalone forms.
		final FormAdapter adapter = new FormAdapter(getActivity(),
				mFormList, mTask, 
				mFormType.equals("standalone") ? NemoApplication.dbHelper.fetchAllFormAnswers(mFormType) : null, 
						null);
		
		final ListView list = parent.findViewById(R.id.list_forms);
		list.setAdapter(adapter);
		list.setOnItemClickListener(listener);
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mLoadSwitcher = null;
	}
	
	@Override
	public void onDestroy() {
		// The request is cancelled before the base teardown, so no pending navigation survives the
		// fragment.
		cancelRequest();
		super.onDestroy();
	}


	private void cancelRequest() {
		// Clearing philcallback drops any deferred form opening. cancel(true) also allows the
		// AsyncTask's thread to be interrupted.
		mCallback = null;
		philcallback = null;

		if (mRequestAsyncTask != null)
			mRequestAsyncTask.cancel(true);
	}

	protected void tryFormEdit(final String formName, final boolean unfinishEnabled) {
		if (mTaskID != null)
			mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
		
		
		// Only the three task form types and "standalone" open a form; taps under any other form
		// type do nothing.
		if (((mFormType.equals("servicetask")) ||
				(mFormType.equals("projecttask")) ||
				(mFormType.equals("timesheettask") )) && (mTask != null)) {
			// An unstarted task that is not a Timesheet is started first. The form opening is
			// handed to startTask together with the "Started" status instead of running directly.
			if ((!mTask.isTaskStarted()) && (!mTask.getTaskClass().equals("Timesheet"))) {
				Callable call = () -> {
					openFormEdit(formName, unfinishEnabled);
					return null;
				};

				mTask.startTask((MainActivity) getActivity(), "Started", call);
			} else
				openFormEdit(formName, unfinishEnabled);			
		} else if (mFormType.equals("standalone"))
			openFormEdit(formName, true);
	}
	
	protected void openFormEdit(final String formName, final boolean unfinishEnabled) {
		//check if form is approved already
		FormsRegistration form = mTask != null ? mTask.getFormRegistration(formName, true) : null;
		// An approved registration blocks editing and shows an alert instead. Without a context
		// nothing is shown.
		if (form != null && form.getIsApproved()){
			if (getContext() != null) {
				Dialogs.Alert(getContext(), 
						Translation.Translate(getContext(), R.string.warning), 
						Translation.Translate(getContext(), R.string.registration_approved), 
						Translation.Translate(getContext(), R.string.ok), null);
			}
		}else{
			// While the request is running, the view switcher is advanced and the navigation is
			// deferred into philcallback. Only one deferred navigation is kept, so a later tap
			// replaces an earlier one.
			if (philLoading) {
				mLoadSwitcher.showNext();
				philcallback = () -> {
					// The check is needed because the deferred callback can run after the fragment
					// has left its activity.
					if (getActivity() != null) {
						((MainActivity) getActivity()).showFragment(
								FormEditFragment.newInstance(mFormType, 
										mTask != null ? mTask.getId() : null, 
												formName, 
												1, unfinishEnabled), 
												FormEditFragment.getTag(null, formName, 1));
					}
					return null;
				};
			} else {
				if (getActivity() != null) {
					((MainActivity) getActivity()).showFragment(
							FormEditFragment.newInstance(mFormType, 
									mTask != null ? mTask.getId() : null, 
											formName, 
											1, unfinishEnabled), 
											FormEditFragment.getTag(null, formName, 1));
				}
			}
		}
		

	}

	private void loadPhilDatabase() {
		// The flag is raised before the request starts, so taps made before it finishes are
		// deferred.
		philLoading = true;

		// The callback object is created once and reused on later loads.
		if (mCallback == null)
			mCallback = new GetCallback() {

				@Override
				public void onDataComplete(String data) {
					// Success and error (below) both clear the flag and run any deferred
					// navigation, so a failed request still lets the form open. Exceptions from
					// the navigation are only printed.
					philLoading = false;
					if (philcallback != null) {
						try {
							philcallback.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onError(MASErrorType error) {
					philLoading = false;
					if (philcallback != null) {
						try {
							philcallback.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}					
				}

				// Parsed item lists are ignored; only completion matters here.
				@Override
				public <T extends MAS.IMASObject> void onDataReceived(List<T> data) {
				}
			};

		// The returned task is kept so cancelRequest can cancel it.
		mRequestAsyncTask = PhilRequest.get("/mason/database/database.aspx", mCallback);
	}
	
	/**
	 * A null task yields a "standalone" list. Otherwise the task's id is stored under "TASKID" and
	 * its task class is mapped to a form type.
	 */
	public static BaseFragment newInstance(final Task task) {
		FormListFragment fragment = new FormListFragment();
		final Bundle b = new Bundle();

		if (task != null)
			b.putSerializable("TASKID", task.getId());
		
		b.putString(FORMTYPE, task != null ? FormRoot.taskTypeToFormType(task.getTaskClass()) :
			"standalone");
		
		fragment.setArguments(b);
		return fragment;
	}
}
