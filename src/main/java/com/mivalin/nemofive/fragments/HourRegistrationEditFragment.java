/*
 * Edits one hour registration, or creates one for a task, in a form of date, start time, stop time
 * and duration, with an activity or labour code and optional employee selection. onCreateView
 * reads the bundle written by newInstance, builds the employee and code lists, then createView and
 * fillForm build the widgets and load the record. Listeners keep start, stop and duration
 * consistent and refresh a running day total. They do nothing while mNoUpdate is set. saveHour
 * validates the fields, rounds the values and writes every record in mHours through
 * dbHelper.replaceObject. Deleting writes the first record back with a zero duration.
 */
package com.mivalin.nemofive.fragments;

import adapters.ResourceSpinnerAdapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.DAS.DASTask;
import businessobjects.DAS.VerifiedHours;
import businessobjects.MAS.Duration;
import businessobjects.MAS.MAS;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.Labourcode;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.Translation;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import helpers.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import views.EditDuration;
import views.EditLabeledText;
import views.EditTime;
import views.LabeledTextView;
import views.MultiSpinner;

public class HourRegistrationEditFragment extends BaseEditFragment {
	
	/**
	 * Records this form edits. onCreateView adds at most the passed record, and saveHour appends a
	 * new one when the current user has none. Every record here gets identical times, duration and
	 * activity on save.
	 */
	private List<VerifiedHours> mHours;

	private MultiSpinner mFieldUser;
	
	private LabeledTextView mTotalDuration;
	private EditTime mFieldStartTime;
	private EditTime mFieldStopTime;
	private EditDuration mFieldDuration;
	private MultiSpinner mFieldActivity;
	private EditLabeledText mFieldDate;
	private TextView mLabelActivity;
	
	private ViewGroup mActivityStartStop;
	
	private Date mHourDate;

	private ArrayAdapter<CodeType> mActivitySpinnerAdapter;
	/**
	 * Employees offered in the user spinner. It stays null when hour user change is disabled, and
	 * createView only sets an adapter when it holds more than one entry.
	 */
	private List<MDSResource> allResources;
	/**
	 * Spinner entries: labour codes first, then activity codes, sorted before use. When empty,
	 * onCreateView builds no form at all.
	 */
	private List<CodeType> allCodes;

	/**
	 * Step in minutes used for stop time and duration pickers, default stop offsets, and rounding
	 * up the saved duration.
	 */
	private int mHourInterval;
	
	/**
	 * Argument bundle keys written by newInstance and read back in onCreateView.
	 */
	private static final String DASTASKID = "DASTASKID";
	private static final String DASWORKORDERID = "DASWORKORDERID";
	private static final String VERIFIEDHOURSRECORD = "VERIFIEDHOURSRECORD";
	private static final String HOURIDS = "HOURIDS";
	private static final String DASTASK = "DASTASK";
	private static final String VERIFIEDHOURSDAYLIST = "VERIFIEDHOURSDAYLIST";
	private static final String STARTDATE = "STARTDATE";
	private static final String HOURDATE = "HOURDATE";
	
	/**
	 * Day a new record is placed on. fillForm adds the current wall-clock hour and minute to it.
	 */
	Date mStartDate;
	
	/**
	 * Other records of the same day, used only by updateTotal. It is static, so every instance
	 * shares it, and each onCreateView with arguments replaces it, with null if the key is absent.
	 */
	private static List<VerifiedHours> mHistoryVerifiedHoursDayList = new ArrayList<>();
		
	private DASTask mTask;
	private Activitycode activityLabour;
	private String mDastaskid;
	private String mDasworkorderid;
	/**
	 * Starts true so listener callbacks fired while fillForm sets the widgets are ignored.
	 * fillForm's finally blocks clear it.
	 */
	private boolean mNoUpdate = true;
	
	private static boolean bNewRecord = false;
	private boolean bCanDelete = false;

	private static final String CANDELETE = "CANDELETE";

	/**
	 * Spinner item carrying either an activity code or a labour code. Every construction here
	 * passes null for one of them, and saveHour relies on that to choose the stored activity.
	 * Ordering for the sort comes from the base class.
	 */
	private static class CodeType extends businessobjects.MAS.CodeType implements Comparable<Object>  {
		private static final long serialVersionUID = 7753379572285116294L;
		public final Activitycode activitycode;
		public final Labourcode labourcode;
				
		public CodeType(String externalcode,
				String description, Activitycode activitycode, Labourcode labourcode){
			this.externalcode = externalcode;
			this.description = description;
			this.activitycode = activitycode;
			this.labourcode = labourcode;
		}
	};

	VerifiedHours mVerifiedHours;

		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NewRelic.setInteractionName("HourRegistrationEditFragment");
	}

		@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Read on each view creation so the pickers and rounding follow the current setting.
		mHourInterval = NemoApplication.getSettings().getHourInterval();
		mHours = new ArrayList<VerifiedHours>();
		
		// Inverted setting: when region change is off, the employee filter skips the region match.
		Boolean noRegionFilter = !NemoApplication.getSettings().hourUserChangeRegion();
		
		if (getArguments() != null) {
			@SuppressWarnings("unchecked")
			List<UUID> dummyHourIDs = (List<UUID>)getArguments().getSerializable(HOURIDS);
			mHourDate = (Date)getArguments().getSerializable(HOURDATE);
			mTask = (DASTask)getArguments().getSerializable(DASTASK);
			mDastaskid = (String)getArguments().getSerializable(DASTASKID);
			mDasworkorderid = (String)getArguments().getSerializable(DASWORKORDERID);
			mVerifiedHours = (VerifiedHours)getArguments().getSerializable(VERIFIEDHOURSRECORD);
			mStartDate = (Date)getArguments().getSerializable(STARTDATE);
			// Overwrites the shared static day list for every instance.
			mHistoryVerifiedHoursDayList = (List<VerifiedHours>) getArguments().getSerializable(VERIFIEDHOURSDAYLIST);
			bCanDelete = (Boolean)getArguments().getSerializable(CANDELETE);

		}
		
		// mHours was just created, so it is empty here and receives only the passed record, when
		// there is one.
		if (mHours.isEmpty() && mVerifiedHours != null)
			mHours.add(mVerifiedHours);
		
		mTitle = Translation.Translate(inflater.getContext(), R.string.hours);
		
		if (NemoApplication.getSettings().isHourUserChangeEnabled()) {
			// Keeps active employees with a login. With region filtering on, the employee's region
			// must match the task region name case-insensitively, unless there is no task or the
			// task has no region.
			Predicate.IPredicate<MDSResource> filter=(MDSResource r)-> {
				if (r.resourceclass != null && 
						r.resourceclass.equalsIgnoreCase("Employee") && 
						r.loginname != null && 
						r.status != null && 
						r.status.equalsIgnoreCase("A")){
					
					if (noRegionFilter)
						return true;	
															
					return (mTask == null || mTask.region == null || 
								(mTask.region.name != null && mTask.region.name.equalsIgnoreCase(r.region)));
				}
				return false;
			};		
			
			// Users of the edited records must stay selectable. A matching employee is forced to
			// status "A" so the filter keeps it, and an unknown login becomes a new resource.
			List<MDSResource> employeeList = MAS.getCodes(MDSResource.class, null, null);
			// add any unknown employees from the existing hour records to the user-selectable list
			if (!mHours.isEmpty()) {
				for (VerifiedHours hour : mHours){
					if (hour.userid != null) {
						boolean userFound = false; 
						for (MDSResource user : employeeList){
							if (hour.userid.equalsIgnoreCase(user.loginname)) {
								user.status = "A"; // make sure that the user is not disabled
								userFound = true;
								break;
							}
						}
						if (!userFound) {
							employeeList.add(new MDSResource(hour.userid));
						}
					}
				}
			}		
		
			// Copied into a fresh list so it can be sorted later in onCreateView.
			allResources = new ArrayList<MDSResource>();
			allResources.addAll(Predicate.filter(employeeList, filter));
		}
		

		allCodes = new ArrayList<CodeType>();		
		List<Labourcode> labourcodeList = null;
		
		// Labour codes go in as entries without an activity code. While labour codes are in use
		// they stand in for the "Labour" activity itself.
		if (NemoApplication.getSettings().isLabourCodeEnabled()) {
			labourcodeList = MAS.getCodes(Labourcode.class, null, null);
			for(Labourcode lc : labourcodeList){
				allCodes.add(new CodeType(lc.externalcode, lc.getDescription(), null, lc));
			}
		}
		
		// Always true here, because mHours holds zero or one record at this point. The activity
		// adapter is therefore always built before createView uses it.
		if (hoursSameActivity(mHours)) {
			List<Activitycode> activitycodeList = MAS.getCodes(Activitycode.class, null, null);

			Activitycode editedActivity = null;
			if (!mHours.isEmpty()) {
				editedActivity = mHours.get(0).activity;
			}

			// The "Labour" activity is remembered even when disabled or not listed. saveHour
			// stores it for any record saved with a labour code.
			for (Activitycode activitycode : activitycodeList){
				if (activitycode.internalcode.equals("Labour")) {
					activityLabour = activitycode;
				}
				// skip disabled codes unless it is the activity of the edited hour
				if (!activitycode.isEnabled() && (editedActivity == null || 
						editedActivity.internalcode.equals(activitycode.internalcode) == false))
					continue;
				
				// With labour codes present, "Labour" is left out so it is chosen only through a
				// labour code. Non-hourable activities are dropped, even the edited one.
				if (NemoApplication.getSettings().isLabourCodeEnabled() && labourcodeList != null && !labourcodeList.isEmpty()) {					
					if (activitycode.isHourable() && !activitycode.internalcode.equals("Labour"))
						 allCodes.add(new CodeType(activitycode.externalcode, activitycode.getDescription(), activitycode, null));
				}
				else 
				{
					// Without labour codes, a non-hourable activity is still listed if it is the
					// edited record's, so fillForm can select it.
					if (activitycode.isHourable() || 
							((editedActivity != null && 
							editedActivity.internalcode.equals(activitycode.internalcode))))
						allCodes.add(new CodeType(activitycode.externalcode, activitycode.getDescription(), activitycode, null));		
				}
			}
			Collections.sort(allCodes);
			mActivitySpinnerAdapter = new ArrayAdapter<CodeType>(inflater.getContext(), R.layout.spinner_item, allCodes);
		}

		mFrameLayout = new FrameLayout(inflater.getContext());

		// With no codes there is nothing to save against, so the frame is returned empty and no
		// widgets or listeners exist.
		if (!allCodes.isEmpty()){
			if (allResources != null)
				Collections.sort(allResources);
			createView(inflater);
			mFieldActivity.setVisibility(hoursSameActivity(mHours) ? View.VISIBLE : View.GONE);
			fillForm();
		}
		
		return mFrameLayout;
	}
	
	/**
	 * Treats null, empty or activity-less lists as uniform, otherwise compares each internal code
	 * case-insensitively with the first. For example, "REPAIR" and "repair" count as the same,
	 * while "REPAIR" and "TRAVEL" return false. A later record with a null activity would throw.
	 */
	private boolean hoursSameActivity(List<VerifiedHours> hours) {
		String activityInternalCode = null;

		if (hours == null || hours.isEmpty() || hours.get(0).activity == null)
			return true;
		activityInternalCode = hours.get(0).activity.internalcode;
		for (VerifiedHours hour : hours)
			if (activityInternalCode.equalsIgnoreCase(hour.activity.internalcode) == false)
				return false;
		return true;
	}
	
	/**
	 * Inflates the form into mFrameLayout and rebinds every field reference, so any earlier widget
	 * references are replaced. Listener wiring lives here because onConfigurationChanged calls it
	 * again.
	 */
	private void createView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.houredit, mFrameLayout, false);
		mFrameLayout.addView(view);
		
		mActivityStartStop = view.findViewById(R.id.linearlayout_activity_start_stop);
		mFieldUser = view.findViewById(R.id.spinner_user);
		mFieldActivity = view.findViewById(R.id.spinner_activity);
		mLabelActivity = view.findViewById(R.id.label_activity);
		mFieldDate = view.findViewById(R.id.hourdate);
		mFieldStartTime =  view.findViewById(R.id.edittimestart);
		mFieldStopTime =  view.findViewById(R.id.edittimestop);
		mFieldDuration = view.findViewById(R.id.edittimeduration);
		mTotalDuration = view.findViewById(R.id.totalduration);
		
		// The employee spinner appears only with a real choice, more than one employee, and is
		// disabled, so it only displays the selected users. With an adapter set, allResources is
		// known to be non-null, which fillForm relies on.
		if (allResources != null && allResources.size() > 1) {
			mFieldUser.setAdapter(new ResourceSpinnerAdapter(getActivity(), allResources));
			mFieldUser.setEnabled(false);
		}
		else
			view.findViewById(R.id.employee_choice).setVisibility(View.GONE);
		
		mFieldActivity.setAdapter(mActivitySpinnerAdapter);
		mFieldDuration.setInterval(mHourInterval);

		mFieldActivity.setOnItemSelectedListener(onItemSelected);				
		mFieldDate.setOnClickListener(onClick);
		
		mFieldStopTime.setOnTimeUpdatedListener(onTimeUpdated);
		mFieldStartTime.setOnTimeUpdatedListener(onTimeUpdated);
		mFieldDuration.setOnDurationUpdatedListener(onDurationUpdated);
		
		// Start time moves in one-minute steps unless rounding is on. The stop time always uses
		// the hour interval.
		if (NemoApplication.getSettings().roundTimestamp()) {
			mFieldStartTime.setInterval(mHourInterval);
		}
		else
			mFieldStartTime.setInterval(1);
		
		mFieldStopTime.setInterval(mHourInterval);
		
		if (NemoApplication.getSettings().hourNoTimeStamps()){
			mFieldStartTime.setVisibility(View.GONE);
			mFieldStopTime.setVisibility(View.GONE);
		}
		
		view.findViewById(R.id.deleteButton).setOnClickListener(onClick);			
		view.findViewById(R.id.deleteButton).setVisibility(bCanDelete ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.saveButton).setOnClickListener(onClick);
	}
	
	/**
	 * Rebuilds the layout for the new configuration while keeping what the user entered.
	 */
	@Override
	 public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Bundle savedState = new Bundle();
		LayoutInflater inflater = (LayoutInflater)mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Clear the view for the newConfig
		mFrameLayout.removeAllViews();
		
		// Order matters. saveState must read the old widgets before createView replaces the
		// references. fillForm then reloads the record, and restoreState puts the user's edits
		// back over it.
		saveState(savedState);
		createView(inflater);
		fillForm();
		restoreState(savedState);
	}
	
	/**
	 * Skipped when no form was built, because allCodes was empty. Duration and date are not kept,
	 * only activity position, user positions and the two times.
	 */
	private void saveState(Bundle savedState) {
		// ignore when the form view hasn't been created
		if (mFieldActivity != null){
			// The selected position is an object here and may be null, so it is only stored when
			// present.
			if (mFieldActivity.getSelectedItemPosition() != null)
				savedState.putInt("activity", mFieldActivity.getSelectedItemPosition());

			savedState.putSerializable("user", mFieldUser.getSelectedItemPositions());
			savedState.putSerializable("starttime", mFieldStartTime.getTime());
			savedState.putSerializable("stoptime", mFieldStopTime.getTime());
		}
	}

	private void restoreState(Bundle savedState) {
		// Restores the activity only when a position was saved (default -1) and it still fits the
		// adapter's count.
		if (savedState.getInt("activity", -1) >= 0 && savedState.getInt("activity") < mFieldActivity.getAdapter().getCount())
			mFieldActivity.setSelection(savedState.getInt("activity"));

		mFieldUser.setSelection((ArrayList<Integer>)savedState.getSerializable("user"));
		mFieldStartTime.setTime((Date)savedState.getSerializable("starttime"));
		mFieldStopTime.setTime((Date)savedState.getSerializable("stoptime"));		
	}

	/**
	 * Loads either the passed record or defaults for a new one into the widgets, then refreshes
	 * the total. Listeners stay muted until the times and duration are set.
	 */
	private void fillForm() {
		
		ArrayList <Integer> userlist = new ArrayList<Integer>();

		mNoUpdate = true;

		if (mVerifiedHours != null){
			mFieldDate.setText(Constants.DATE_FORMAT_DATE().format(mVerifiedHours.starttimestamp));
			try {
				// Stop time falls back to start plus duration, then to now. For example, a start
				// of 09:00 with a 1:30 duration and no finish gives 10:30.
				mFieldStopTime.setTime(mVerifiedHours.finishtimestamp != null ? mVerifiedHours.finishtimestamp : 
					mVerifiedHours.duration != null ? new Date(mVerifiedHours.starttimestamp.getTime()+mVerifiedHours.duration.getTime()) : Time.now());
				mFieldStartTime.setTime(mVerifiedHours.starttimestamp);
				// Bounds keep stop from going before start and start from going past the stored
				// finish, which may be null.
				mFieldStopTime.setMin(mVerifiedHours.starttimestamp);
				mFieldStartTime.setMax(mVerifiedHours.finishtimestamp);
				mFieldDuration.setDuration(new Duration(mFieldStartTime.getTime(), mFieldStopTime.getTime()));
			} finally {
				mNoUpdate = false;
			} 

			// Collects the spinner positions of each record's user, using the logged-in user for
			// records without a userid. This only runs when the employee spinner has an adapter.
			for (VerifiedHours hour : mHours) {

				String login = Utils.username;

				if (hour.userid != null)
					login= hour.userid;

				if (mFieldUser.getAdapter() != null && mFieldUser.getAdapter().getCount() > 0 && login != null){
					for(MDSResource r : allResources){
						if (r.loginname.equalsIgnoreCase(login))
							userlist.add(mFieldUser.getAdapter().getPosition(r));
					}
				}
			}			

			mFieldUser.setSelection(userlist);
			mActivityStartStop.removeAllViews();

			// Always true here, since mHours holds at most the one passed record.
			if (hoursSameActivity(mHours)) {
				int selectedIndex = -1;

				if (mVerifiedHours.activity != null) {
					for(CodeType c : allCodes) {
						// A "Labour" record with labour codes enabled is matched to the labour
						// code whose external code equals the activity's external code. Any other
						// activity is matched by internal code.
						if (NemoApplication.getSettings().isLabourCodeEnabled() && mVerifiedHours.activity.internalcode.equals("Labour")) {
							if (c.labourcode != null) {
								if (mVerifiedHours.activity == null) 
								{ 
									selectedIndex = mActivitySpinnerAdapter.getPosition(c); break; 
								}
								if (c.labourcode.externalcode.equals(mVerifiedHours.activity.externalcode))
								{ 
									selectedIndex = mActivitySpinnerAdapter.getPosition(c); break; 
								}	
							}
						}
						else
						{
							if (c.activitycode != null && c.activitycode.internalcode.equals(mVerifiedHours.activity.internalcode))
							{ 
								selectedIndex = mActivitySpinnerAdapter.getPosition(c); break; 
							}	
						}
					}
				} else {
					// A record without an activity preselects the configured default. It matches a
					// labour code's external code case-insensitively or an activity's internal
					// code exactly, taking the first hit in sorted order.
					String hourDefaultCode = NemoApplication.getSettings().hourAddDefaultCode();
					
					if(hourDefaultCode != null && !hourDefaultCode.isEmpty()) {
						for (CodeType c: allCodes){
							if(c.labourcode != null && c.labourcode.externalcode.equalsIgnoreCase(hourDefaultCode)){
								selectedIndex = mActivitySpinnerAdapter.getPosition(c);
								break;
							}
							else if (c.activitycode != null && c.activitycode.internalcode.equals(hourDefaultCode)) {
								selectedIndex = mActivitySpinnerAdapter.getPosition(c); 
								break;
							}
						}
					}
				}
				
				if (selectedIndex >= 0)
					mFieldActivity.setSelection(selectedIndex);
			}		
		}  
		else {

			// Places the current time of day on mStartDate. At 14:07 with mStartDate at midnight,
			// the start becomes 14:07 on that day, and the stop with a 15-minute interval becomes
			// 14:22.
			Calendar currentTime = Calendar.getInstance();

			int hour = currentTime.get(Calendar.HOUR_OF_DAY);
			int min = currentTime.get(Calendar.MINUTE);

			currentTime.setTime(mStartDate);
			currentTime.add(Calendar.HOUR_OF_DAY, hour);
			currentTime.add(Calendar.MINUTE, min);

			mFieldDate.setText(Constants.DATE_FORMAT_DATE().format(mStartDate));
			
			try {
				Date startTimestamp = currentTime.getTime();
				
				currentTime.add(Calendar.MINUTE, mHourInterval);
				Date stopTimestamp = currentTime.getTime();
				
				// Both ends are rounded independently with the interval, and the duration is then
				// derived from the rounded times.
				if (NemoApplication.getSettings().roundTimestamp()){
					startTimestamp = Utils.getRoundedDate(startTimestamp, mHourInterval);
					stopTimestamp = Utils.getRoundedDate(stopTimestamp, mHourInterval);
				}
				
				mFieldStartTime.setTime(startTimestamp);
				mFieldStopTime.setTime(stopTimestamp);
				mFieldDuration.setDuration(new Duration(mFieldStartTime.getTime(), mFieldStopTime.getTime()));
			} finally {
				mNoUpdate = false;
			}

			if (mFieldUser.getAdapter() != null && mFieldUser.getAdapter().getCount() > 0 && Utils.username != null){
				for(MDSResource r : allResources){
					if (r.loginname.equalsIgnoreCase(Utils.username))
						userlist.add(mFieldUser.getAdapter().getPosition(r));
				}
			}

			mFieldUser.setSelection(userlist);
		}

		updateTotal();
	}
	
	/**
	 * Asks for confirmation. On OK, only the first record is marked dirty, given a zero duration
	 * and written back, and the screen is popped. Cancel changes nothing.
	 */
	protected <T extends MAS.IMASObject> void removeVerifiedHours(List<VerifiedHours> hours) {
		if (hours == null || getContext() == null)
			return;
		
		Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning), 
				Translation.Translate(getContext(), R.string.delete_warning), 
					Translation.Translate(getContext(), R.string.cancel), 
						Translation.Translate(getContext(), R.string.ok), buttonView -> {
								if (buttonView.getId() != R.id.okButton)
									return;
								// Removal is stored as a zero-duration record, not a delete.
								if (!hours.isEmpty()) {
									hours.get(0).setDirty(true);
									hours.get(0).duration = new Duration(0L);
									NemoApplication.dbHelper.replaceObject(hours.get(0));
								}
								((MainActivity)getActivity()).popBackStack();
				}
		);
	}
	

	/**
	 * Shared by the save button, the delete button and the date field. Any other view id opens the
	 * date picker.
	 */
	private final View.OnClickListener onClick = (View v)-> {
			InputMethodManager inputmanager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			int viewId = v.getId();
			
			if (viewId == R.id.saveButton) {
				if (saveHour()){
					// An existing record opens one screen deep, and a new one, passed without a
					// record, pops two. The keyboard is hidden only after a successful save.
					if (mHourDate == null && mVerifiedHours != null){
						((MainActivity)getActivity()).popBackStack();
					} else {
						((MainActivity)getActivity()).popBackStack(2);
					}
					if (inputmanager != null)
						inputmanager.hideSoftInputFromWindow(v.getWindowToken(), 0);		
				}

			} 
			else if(viewId == R.id.deleteButton){
				removeVerifiedHours(mHours);
			} else {
				showDatePicker();
			}
	};

	/**
	 * Only the date part is written into the field text. saveHour parses it back and moves the
	 * start time onto that day.
	 */
	private final Dialogs.OnDatetimeSelectedListener onDateTimeSelected = new Dialogs.OnDatetimeSelectedListener() {			
		@Override
		public void OnDatetimeSelected(Calendar selectedDateTime) {
				mFieldDate.setText(Constants.DATE_FORMAT_DATE().format(selectedDateTime.getTime()));
		}
	};
	
	
	/**
	 * Duration edits move the stop time and keep the start.
	 */
	private final EditDuration.OnDurationUpdatedListener onDurationUpdated = new EditDuration.OnDurationUpdatedListener() {
		
		@Override
		public void OnDurationUpdated(EditDuration sender, Duration newDuration) {
			
			if (!mFieldDuration.equals(sender) ||
					mNoUpdate ||
							mFieldStartTime.getTime() == null || 
								newDuration == null)
				return;			
			
			// For example, a 09:00 start and a 45-minute duration give a 09:45 stop, which also
			// becomes the start's upper bound.
			Date finishtimestamp = new Date(mFieldStartTime.getTime().getTime() + newDuration.getTime());
			
			mFieldStopTime.setTime(finishtimestamp);
			mFieldStartTime.setMax(finishtimestamp);
						
			updateTotal();
		}
	};

	/**
	 * A time edit keeps the duration fixed and shifts the other end. Without a duration, the other
	 * end is placed one interval away and the duration is derived from it.
	 */
	private final EditTime.OnTimeUpdatedListener onTimeUpdated = new EditTime.OnTimeUpdatedListener(){
		@Override
		public void OnTimeUpdated(EditTime sender, Date newTime) {
			if (mNoUpdate)
				return;
			
			// Moving the stop to 11:00 with a 1:00 duration sets the start to 10:00.
			if (sender.equals(mFieldStopTime) && mFieldStopTime.getTime() != null){
				mFieldStartTime.setMax(newTime);
				if(mFieldDuration.getDuration() != null) {
					mFieldStartTime.setTime(new Date(mFieldStopTime.getTime().getTime() - mFieldDuration.getDuration().getTime()));
				} else {
					Calendar newStart = Calendar.getInstance();
					newStart.setTime(mFieldStopTime.getTime());
					newStart.add(Calendar.MINUTE, -mHourInterval);
					mFieldStartTime.setTime(newStart.getTime());
					mFieldDuration.setDuration(new Duration(mFieldStartTime.getTime(), mFieldStopTime.getTime()));
				}
			
			}

			// Moving the start to 08:30 with a 1:00 duration sets the stop to 09:30, and the new
			// start becomes the stop's lower bound.
			if (sender.equals(mFieldStartTime) && mFieldStartTime.getTime() != null){
				mFieldStopTime.setMin(newTime);
				if(mFieldDuration.getDuration() != null) {
					mFieldStopTime.setTime(new Date(mFieldStartTime.getTime().getTime() + mFieldDuration.getDuration().getTime()));
				} else {
					Calendar newStop = Calendar.getInstance();
					newStop.setTime(mFieldStartTime.getTime());
					newStop.add(Calendar.MINUTE, mHourInterval);
					mFieldStopTime.setTime(newStop.getTime());
					mFieldDuration.setDuration(new Duration(mFieldStartTime.getTime(), mFieldStopTime.getTime()));
				}				

			}
			
			updateTotal();
		}
	};
	
	
	/**
	 * The total depends on the selected activity, so every selection refreshes it.
	 */
	private final AdapterView.OnItemSelectedListener onItemSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateTotal();
			return;
		}	

		@Override
		public void onNothingSelected(AdapterView<?> parent) {			
			return;
		}
	};	


	/**
	 * Seeds the picker from the date field's text. An empty or unparsable value falls back to
	 * today, and the parse error is only printed.
	 */
	private void showDatePicker(){

		Calendar currentDate = Calendar.getInstance();

		if (getContext() == null)
			return;

		try {
			if (mFieldDate.getValue() != null && mFieldDate.getValue().isEmpty() == false){			
				Date date = Constants.DATE_FORMAT_DATE().parse(mFieldDate.getValue());
				if (date != null)
					currentDate.setTime(date);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Dialogs.DateTimeEdit(getContext(), currentDate, 
				Translation.Translate(getContext(), R.string.cancel),
				Translation.Translate(getContext(), R.string.ok), true, 
				onDateTimeSelected);

	}

	/**
	 * Starts from the edited duration and adds each non-deleted same-day record outside mHours
	 * with the selected activity's internal code. For example, 1:00 being edited plus 2:00 and
	 * 0:30 elsewhere shows 3:30. With a labour code selected, only the edited duration counts.
	 */
	private void updateTotal() {
		Duration totalDuration = new Duration();
		CodeType selectedCode = (CodeType)mFieldActivity.getSelectedItem();
		
		if (getContext() == null)
			return;
		
		// add all hour entries of the same day, except the one we are editing, to the total time
		if (mFieldDuration.getDuration() != null)
			totalDuration.setTime(mFieldDuration.getDuration().getTime());
		
		if (selectedCode != null) {
			if(mHistoryVerifiedHoursDayList != null) {
				for (VerifiedHours h : mHistoryVerifiedHoursDayList) {
					// add hourentry to totals when it is not the current houredit record
					if (h._deleted == false && notInHourList(h._id, mHours)) {
						if (selectedCode != null && selectedCode.activitycode != null && selectedCode.labourcode == null && h.activity != null && 
								h.activity.internalcode.equals(selectedCode.activitycode.internalcode)){
							totalDuration.setTime(totalDuration.getTime()+h.duration.getTime());
						}
					}
				}
			}

			mTotalDuration.setContents(String.format(Translation.Translate(getContext(), R.string.total_hours_activity), selectedCode.description), 
					Duration.getDurationText(totalDuration));
		} else mTotalDuration.setContents(String.format(Translation.Translate(getContext(), R.string.total_hours_activity), ""), 
				Duration.getDurationText(totalDuration));
	}

	/**
	 * Scans the whole list and reports true when no record there has the given id.
	 */
	private boolean notInHourList(UUID hourID, List<VerifiedHours> hours) {
		boolean notFound = true;
		
		for (VerifiedHours hour : hours) {
			if (hour._id.equals(hourID))
				notFound = false;
		}
		
		return notFound;
	}

	/**
	 * Returns true only after every record in mHours is written. Each failed check shows its own
	 * alert and marks its field, so several alerts can appear for one tap.
	 */
	private boolean saveHour() {
		boolean saveSuccessful = true;
		
		Calendar dateCalendar = Calendar.getInstance();
		Calendar startTimeCalendar = Calendar.getInstance();
		Calendar stopTimeCalendar = Calendar.getInstance();
		Date nowDate = Time.now();
		
		Duration duration = null;

		// Errors from an earlier attempt are cleared before revalidating.
		mFieldStartTime.setError(null);
		mFieldStopTime.setError(null);
		mLabelActivity.setError(null);
		mFieldDuration.setError(null);
		mFieldDate.setError(null);
		
		if (getContext() == null)
			return false;

		if (mFieldStartTime.getTime() == null)
		{
			Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), 
					Translation.Translate(getContext(), R.string.invalid_time), 
						Translation.Translate(getContext(), R.string.ok), null);
			
			mFieldStartTime.setError(Translation.Translate(getContext(), R.string.invalid_time));
			saveSuccessful = false;
		}
				
		if (mFieldStopTime.getTime() == null)
		{
			Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), 
					Translation.Translate(getContext(), R.string.invalid_time), 
						Translation.Translate(getContext(), R.string.ok), null);
			mFieldStopTime.setError(Translation.Translate(getContext(), R.string.invalid_time));
			saveSuccessful = false;
		}
		
		
		if (mFieldDuration.getDuration() == null) {
			Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), 
					Translation.Translate(getContext(), R.string.invalid_duration), 
						Translation.Translate(getContext(), R.string.ok), null);
			mFieldDuration.setError(Translation.Translate(getContext(), R.string.invalid_duration));
			saveSuccessful = false;
		}
		
		if(mFieldActivity.getSelectedItem() == null) {
			Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), 
					Translation.Translate(getContext(), R.string.required_fields_warning), 
						Translation.Translate(getContext(), R.string.ok), null);
			mLabelActivity.setError(Translation.Translate(getContext(), R.string.required_fields_warning));
			saveSuccessful = false;
		}

		if (saveSuccessful) {
			// Stop minus start must equal the duration exactly. A zero duration is treated as a
			// delete request and opens the confirmation instead of saving.
			long timeDiff = (mFieldStopTime.getTime().getTime() - mFieldStartTime.getTime().getTime());
			long durationMillis = mFieldDuration.getDuration().getTime();
			if (timeDiff != durationMillis) {
				Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), 
						Translation.Translate(getContext(), R.string.invalid_time), 
							Translation.Translate(getContext(), R.string.ok), null);
				mFieldStartTime.setError(Translation.Translate(getContext(), R.string.invalid_time));
				mFieldStopTime.setError(Translation.Translate(getContext(), R.string.invalid_time));
				mFieldDuration.setError(Translation.Translate(getContext(), R.string.invalid_duration));
				saveSuccessful = false;
			} else if(durationMillis == 0) {
				removeVerifiedHours(mHours);
				saveSuccessful = false;
			} else if (mFieldStopTime.getTime().getTime() < mFieldStartTime.getTime().getTime()) {
				Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), 
						Translation.Translate(getContext(), R.string.invalid_time), 
							Translation.Translate(getContext(), R.string.ok), null);
				mFieldStartTime.setError(Translation.Translate(getContext(), R.string.invalid_time));
				mFieldStopTime.setError(Translation.Translate(getContext(), R.string.invalid_time));
				mFieldDuration.setError(Translation.Translate(getContext(), R.string.invalid_duration));
				saveSuccessful = false;
			}
		}
		
		Date hourDate;
		try{
			// The date is parsed even after earlier failures, so a bad date still gets its own
			// alert before returning false.
			hourDate = Constants.DATE_FORMAT_DATE().parse(mFieldDate.getValue());
	
			if (!saveSuccessful || hourDate == null)
				return false;
		} catch (Exception e) {
			Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), 
					Translation.Translate(getContext(), R.string.invalid_date), 
						Translation.Translate(getContext(), R.string.ok), null);
			mFieldDate.setError(Translation.Translate(getContext(), R.string.invalid_date));
			return false;
		}

		dateCalendar.setTime(hourDate);

		Date startTime = mFieldStartTime.getTime();
		
		// With rounding on, the saved start is rounded again even if the field already showed a
		// rounded value.
		if (NemoApplication.getSettings().roundTimestamp()){
			startTimeCalendar.setTime(Utils.getRoundedDate(startTime, mHourInterval));
		} else {
			startTimeCalendar.setTime(startTime);
		}
		
		duration = mFieldDuration.getDuration();
		
		// Rounds the minutes field up to the next multiple of the interval. With a 15-minute
		// interval, 50 minutes leaves 5 and becomes 45 + 15 = 60.
		int remainingMinutes = duration.minutes%mHourInterval;
		if(remainingMinutes >0) {
			int newDurationInMinutes = (duration.minutes-remainingMinutes)+mHourInterval;
			duration.minutes = 0;
			duration.add(Calendar.MINUTE, newDurationInMinutes);
		}
		
		// Keeps the start's time of day but moves it onto the date chosen in the date field.
		changeDate(dateCalendar, startTimeCalendar);

		stopTimeCalendar.setTime(startTimeCalendar.getTime());
		// Stop is recomputed from the rounded start and duration, not taken from the stop field.
		stopTimeCalendar.add(Calendar.MILLISECOND, (int)duration.getTime());
		
		// A record is created only when none in mHours belongs to the logged-in user.
		if (getHourRegistrationByUser(Utils.username) == null) {
			// the creation timestamp is set 10 milliseconds after the current time
			Calendar cal = Calendar.getInstance();
			
			cal.setTimeInMillis(nowDate.getTime());
			cal.add(Calendar.MILLISECOND, 10);
			nowDate = cal.getTime();
			
			VerifiedHours vh = new VerifiedHours();
		
			vh._id = UUID.randomUUID();
			vh.creationtimestamp = nowDate;
			vh.userid = Utils.username;
			// the task is optional
			if (mTask != null) {
				vh.taskid = mTask.taskid;
				vh.workorderid = mTask.workorderid;
				vh.customer = mTask.details.customer.details;
				vh.description = mTask.details.description1;
				// strip customer details that are not kept with the hour record
				vh.customer.installations = null;
				vh.customer.comments = null;
				vh.customer.freecontent = null;
				vh.customer.debtornr = null;
				vh.customer.address.contactpersons = null;
			}

			mHours.add(vh);
		}
		
		// Every record gets the same values.
		for (VerifiedHours hour : mHours) {
			hour.starttimestamp = startTimeCalendar.getTime();
			hour.finishtimestamp = stopTimeCalendar.getTime();
			hour.duration = mFieldDuration.getDuration();			

			CodeType selectedCode = (CodeType)mFieldActivity.getSelectedItem();
			// A labour code is saved as the "Labour" activity found in onCreateView, which is null
			// if no such activity code exists.
			if (selectedCode.labourcode != null) {
				hour.activity = activityLabour;
			} else {
				hour.activity = selectedCode.activitycode;
			}
			// Task types are cleared from the activity before it is stored with the record.
			if(hour.activity != null) 
				hour.activity.tasktypes = null;
	
			hour.setDirty(true);

			NemoApplication.dbHelper.replaceObject(hour);
		}
		
		return true;
	}

	/**
	 * Finds the selected employee owning the record, or the logged-in user when the record has no
	 * userid. It returns null when there is no employee spinner or no match.
	 */
	private MDSResource getUserByHourRegistration(
			VerifiedHours vh) {
		
		if (mFieldUser.getAdapter() == null || mFieldUser.getAdapter().getCount() <= 0)
			return null;

		for (MDSResource resource : (ArrayList<MDSResource>)(ArrayList)mFieldUser.getSelectedItems()){
			String login = resource.loginname;
			if ((vh.userid != null && vh.userid.equalsIgnoreCase(login)) ||
					(vh.userid == null && login.equalsIgnoreCase(Utils.username)))
				return resource;
		}

		return null;
	}

	/**
	 * Returns the first record whose userid matches case-insensitively. A record without a userid
	 * belongs to the logged-in user, so "jdoe" matches such a record only when it is the current
	 * username.
	 */
	private VerifiedHours getHourRegistrationByUser(String user) {
		
		if (user == null)
			return null;

		for (VerifiedHours vh : mHours){
			String login = user;

			if ((vh.userid != null && vh.userid.equalsIgnoreCase(login)) ||
					(vh.userid == null && login.equalsIgnoreCase(Utils.username)))
				return vh;
		}

		return null;
	}

	/**
	 * Copies only year, month and day, so the target's time of day is unchanged.
	 */
	private void changeDate(Calendar source, Calendar target){

		target.set(Calendar.YEAR, source.get(Calendar.YEAR));
		target.set(Calendar.MONTH, source.get(Calendar.MONTH));
		target.set(Calendar.DAY_OF_MONTH, source.get(Calendar.DAY_OF_MONTH));

	}
		
	/**
	 * Shorthand for the full factory with no hour date.
	 */
	public static BaseFragment newInstance(String dastaskid, VerifiedHours vh, String dasworkorderid, DASTask mTask, 
			Date nextDate, List<VerifiedHours> histVerifiedHours, boolean canDelete) {
		return newInstance(dastaskid, vh, null, dasworkorderid, mTask, nextDate, histVerifiedHours, canDelete);
	}

	
	/**
	 * Builds the argument bundle onCreateView expects. CANDELETE is always written, and DASTASK,
	 * VERIFIEDHOURSDAYLIST and STARTDATE only when non-null.
	 */
	public static BaseFragment newInstance(String dastaskid, VerifiedHours vh, Date hourDate, String dasworkorderid, DASTask mTask, Date nextDate, List<VerifiedHours> histVerifiedHours, boolean canDelete) {
		
		HourRegistrationEditFragment fragment = new HourRegistrationEditFragment();
		// Static, so the flag is shared by all instances and reflects the most recent factory
		// call.
		bNewRecord = (vh == null ? true : false);
		
		Bundle args = new Bundle();
		args.putSerializable(DASTASKID, dastaskid);
		args.putSerializable(DASWORKORDERID, dasworkorderid);
		
		if (mTask != null)
			args.putSerializable(DASTASK, mTask);
		
		// The record and the hour date are exclusive: HOURDATE is stored only without a record.
		// The save button relies on this to decide how many screens to pop.
		if (vh != null)
			args.putSerializable(VERIFIEDHOURSRECORD, vh);
		else if (hourDate != null)
			args.putSerializable(HOURDATE, hourDate);
		
		if(histVerifiedHours != null)
			args.putSerializable(VERIFIEDHOURSDAYLIST, (Serializable) histVerifiedHours);
		
		if (nextDate != null)
			args.putSerializable(STARTDATE, nextDate);
		
		args.putSerializable(CANDELETE, canDelete);
		
		fragment.setArguments(args);
		return fragment;
	}
	
}
