/*
 * Lets the user move the appointment of one task by picking a new start date and time, with the
 * task's own planned allocations and its duration shown as read-only details. onCreateView loads
 * the task by mTaskID and builds the form only when the task exists and is not finished. It then
 * wires the save button and calls updateDetails and fillForm, both of which need mTask and the
 * views already set. The save listener calls saveAppointment, which keeps the old appointment
 * length, writes a new Appointment to the task and then pops the fragment off the back stack.
 */
package com.mivalin.nemofive.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import businessobjects.Constants;
import businessobjects.MAS.Allocation;
import businessobjects.MAS.Appointment;
import businessobjects.MAS.Duration;
import businessobjects.MAS.Task;
import businessobjects.MAS.TaskDetails;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class AppointmentEditFragment extends BaseFragment {

	/**
	 * Both branches need an attached activity, because they cast it to MainActivity and pop the
	 * back stack; the back stack is popped only when the action returns true.
	 */
	private final View.OnClickListener onClick = v -> {

		if (getActivity() == null)
			return;

		switch (v.getId()) {
			case R.id.saveButton: {
				if (saveAppointment()) {
					((MainActivity) getActivity()).popBackStack();
				}
				break;
			}
			case R.id.deleteButton: {
				if (removeAppointment()) {
					((MainActivity) getActivity()).popBackStack();
				}
				break;
			}
			default:
				break;
		}
	};
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private LinearLayout mDetails;
	private Task mTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("AppointmentEditFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (mTaskID != null) {
			mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
		}

		mTitle = Translation.Translate(inflater.getContext(), R.string.change_appointment);
		FrameLayout layout = new FrameLayout(inflater.getContext());

		// A missing or finished task gets an empty FrameLayout, so the pickers and mDetails stay
		// null and no save listener is set; fillForm and saveAppointment therefore never run for
		// it.
		if (mTask == null || mTask.isTaskFinished()) {
			return layout;
		}

		View view = inflater.inflate(R.layout.appointmentedit, container, false);
		layout.addView(view);

		mDetails = view.findViewById(R.id.linearlayout_details);

		mDatePicker = view.findViewById(R.id.datePicker);
		mTimePicker = view.findViewById(R.id.timePicker);
		// 24-hour mode lets the hour set from Calendar.HOUR_OF_DAY show as it is.
		mTimePicker.setIs24HourView(true);

		view.findViewById(R.id.saveButton).setOnClickListener(onClick);

		updateDetails();
		fillForm();

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The fragment can outlive its view, so the view references are dropped here while mTask
		// is kept.
		mDetails = null;
		mTimePicker = null;
		mDatePicker = null;
	}

	private void updateDetails() {
		TaskDetails details = mTask.getDetails();

		// Allocations
		List<Allocation> allocations = mTask.getOwnAllocations();
		// Allocations are sorted into their natural order first. Each becomes one planning line:
		// the start date, then " - " and the stop time when a stop timestamp exists, or only the
		// start date otherwise.
		if (!allocations.isEmpty()) {
			Collections.sort(allocations);

			List<String> planning = new ArrayList<>();
			for (Allocation al : allocations) {
				if (al.stoptimestamp != null) {
					planning.add(Utils.join(" - ", Constants.DATETIME_FORMAT_DATE().format(al.timestamp), Constants.DATETIME_FORMAT_TIME().format(al.stoptimestamp)));
				} else {
					planning.add(Constants.DATETIME_FORMAT_DATE().format(al.timestamp));
				}
			}
			Utils.Views.addLabeledValue(getActivity(), mDetails, R.string.planning, planning.toArray());
		}

		Utils.Views.addLabeledValue(getActivity(), mDetails, R.string.duration, new Object[]{Duration.getDurationText(details.getDuration())});
	}

	private void fillForm() {
		TaskDetails details = mTask.getDetails();

		Calendar c = Calendar.getInstance();
		// The pickers start from the stored appointment only when both of its ends are set.
		// Otherwise they use the timestamp of an allocation whose externalmobileuserid matches
		// Utils.username, ignoring case, and the last match in the list wins. With no match they
		// show the current time.
		if (details.getAppointment().starttimestamp != null && details.getAppointment().stoptimestamp != null) {
			c.setTime(details.getAppointment().starttimestamp);
		} else {
			for (Allocation al : mTask.getAllocations()) {
				if (al.externalmobileuserid.equalsIgnoreCase(Utils.username)) {
					c.setTime(al.timestamp);
				}
			}
		}

		mDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		// setCurrentHour and setCurrentMinute are the setters below API 23 (M), and setHour and
		// setMinute replace them from M on. Calendar.MONTH is zero-based like DatePicker's month,
		// so it passes straight through.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
			mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		} else {
			mTimePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
			mTimePicker.setMinute(c.get(Calendar.MINUTE));
		}
	}

	private boolean saveAppointment() {
		TaskDetails details = mTask.getDetails();

		Calendar start = Calendar.getInstance();

		// Seconds and milliseconds are not set here, so start keeps those of the moment
		// Calendar.getInstance() was called.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			start.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
		} else {
			start.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), mTimePicker.getHour(), mTimePicker.getMinute());
		}

		Calendar end = Calendar.getInstance();

		Calendar oldStart = Calendar.getInstance();
		Calendar oldStop = Calendar.getInstance();

		long delta;

		Appointment appointment = new Appointment();

		// The new end keeps the old length: an old appointment of 09:00–10:30 gives a delta of 90
		// minutes, so a picked start of 14:00 ends at 15:30. Without a complete old appointment,
		// the task duration's getTime() value is used, or 0, which makes start and end equal.
		if (details.getAppointment().starttimestamp != null && details.getAppointment().stoptimestamp != null) {
			oldStart.setTime(details.getAppointment().starttimestamp);
			oldStop.setTime(details.getAppointment().stoptimestamp);

			delta = oldStop.getTimeInMillis() - oldStart.getTimeInMillis();
		} else {
			delta = details.getDuration() != null ? details.getDuration().getTime() : 0;
		}

		end.setTimeInMillis(start.getTimeInMillis() + delta);

		appointment.starttimestamp = start.getTime();
		appointment.stoptimestamp = end.getTime();

		mTask.setAppointment(appointment);

		// The method returns true in every case, so a save always pops the fragment.
		return true;
	}

	private boolean removeAppointment() {
		return true;
	}

	/**
	 * The task id is stored under "TASKID"; a null id leaves the fragment without arguments.
	 */
	public static BaseFragment newInstance(UUID taskid) {
		AppointmentEditFragment fragment = new AppointmentEditFragment();
		if (taskid != null) {
			Bundle b = new Bundle();
			b.putSerializable("TASKID", taskid);
			fragment.setArguments(b);
		}
		return fragment;
	}
}
