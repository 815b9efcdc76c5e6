/*
 * Shows the user's own hour registrations either as a week of per-day totals (DAYOVERVIEW) or as
 * one row per registration for a single day (HOURTOTALOVERVIEW). Until a request has completed for
 * the shown week, showList fetches tasks whose hours touch the week and passes them to dbHelper.
 * After that it builds the rows from the DASTask and Task objects held by dbHelper. mStartDate,
 * mRequestDone and mOverviewType travel in the arguments bundle, so a re-created view keeps its
 * date and skips the fetch. Choosing a day opens a new HOURTOTALOVERVIEW instance for that day,
 * and choosing an hour row opens the hour editor.
 */
package com.mivalin.nemofive.fragments;

import adapters.ActivityDayAdapter;
import adapters.ActivityTaskAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import businessobjects.Constants;
import businessobjects.DAS.ActivityTask;
import businessobjects.DAS.DASTask;
import businessobjects.DAS.DayActivity;
import businessobjects.FragmentOptions;
import businessobjects.MAS.Duration;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.HourRegistration;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.GetCallback;

import comparator.ActivityDayComparator;
import comparator.ActivityTaskComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import views.LabeledTextView;

public class HourOverviewFragment extends BaseFragment
{
	/**
	 * Argument keys: onCreateView reads all three, and onPause writes REQUESTDONE and OVERVIEWDATE
	 * back so the bundle matches the shown state.
	 */
	private static final String OVERVIEWDATE = "overviewdate";
	private static final String OVERVIEWTYPE = "overviewtype";
	private static final String REQUESTDONE = "requestdone";

	/**
	 * Values of OVERVIEWTYPE; every switch on mOverviewType handles just these two.
	 */
	public final static String DAYOVERVIEW = "dayoverview";
	public final static String HOURTOTALOVERVIEW = "hourtotaloverview";

	/**
	 * Created once in loadHours and reused for later requests; nulled in onDestroy.
	 */
	private GetCallback mCallback;

	private String mOverviewType;
	private ListView mActivityListView;
	/**
	 * Child 1 is displayed while a request runs; loadHours moves to it and the callbacks move back
	 * with showPrevious.
	 */
	private ViewSwitcher mSwitchView;

	private LinearLayout mTotalView;
	private LinearLayout mDateChangeView;
	private View mApprovalButton;
	/**
	 * Kept so that a newer request or onDestroy can cancel the running one.
	 */
	private AsyncTask mRequestAsyncTask;

	/**
	 * True once the fetch for the current mStartDate has finished or failed; showList renders only
	 * when it is true.
	 */
	private boolean mRequestDone = false;

	/**
	 * Start of the shown range: the week start at local midnight in DAYOVERVIEW, or the chosen
	 * day's start in HOURTOTALOVERVIEW.
	 */
	private Date mStartDate;

	/**
	 * Shared by the week arrows, the approve button and the add button; each of them is wired only
	 * in the mode that uses it.
	 */
	private final View.OnClickListener onClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if (id == R.id.weeknext)
			{
				nextWeek();
			}
			else if (id == R.id.weekbefore)
			{
				previousWeek();
			}
			else if (id == R.id.saveButton)
			{
				approveHours();
			}
			else if (id == R.id.discloseimage_add)
			{
				// Puts the current clock time on the viewed day, e.g. mStartDate Tue 00:00 at
				// 14:35 now gives Tue 14:35 for the new registration.
				Calendar now = Calendar.getInstance();
				now.setTime(mStartDate);
				now.add(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
				now.add(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE));
				((MainActivity) getContext())
						.showFragment(TaskListTabPager.newInstance(new FragmentOptions("SELECTFORHOURREGISTRATION", now.getTime())));
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName(HourOverviewFragment.class.getSimpleName());
		// The history purge runs only when no completed request was recorded, so an instance
		// opened from a day row with REQUESTDONE true keeps the stored data it is about to show.
		if (getArguments() != null && !getArguments().getBoolean(REQUESTDONE, false))
		{
			NemoApplication.dbHelper.deleteHistoryTasks();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View fragment = inflater.inflate(R.layout.activityoverviewlist, container, false);

		SimpleDateFormat df = new SimpleDateFormat("EEE dd-MM", Locale.getDefault());
		df.setTimeZone(Calendar.getInstance().getTimeZone());

		// Arguments must be read before initStartDate, which fills in mStartDate only when the
		// bundle held no date.
		if (getArguments() != null)
		{
			mOverviewType = getArguments().getString(OVERVIEWTYPE);
			mRequestDone = getArguments().getBoolean(REQUESTDONE, false);
			if (getArguments().getSerializable(OVERVIEWDATE) != null) mStartDate = (Date) getArguments().getSerializable(OVERVIEWDATE);
		}

		mSwitchView = fragment.findViewById(R.id.viewswitcher_load_activities);
		ViewSwitcher mSearchViewSwitcher = fragment.findViewById(R.id.header);
		mActivityListView = fragment.findViewById(R.id.listview_activities);
		mTotalView = fragment.findViewById(R.id.list_activities_total);
		mDateChangeView = fragment.findViewById(R.id.changedate);
		mApprovalButton = fragment.findViewById(R.id.saveButton);

		mActivityListView.setOnItemClickListener(TaskHistorySelected);
		mApprovalButton.setOnClickListener(onClick);

		// Must run before the switch, because the HOURTOTALOVERVIEW title formats mStartDate, e.g.
		// as "Tue 05-03".
		initStartDate();

		// mOverviewType must be non-null here; newInstance always stores a value, defaulting to
		// DAYOVERVIEW.
		switch (mOverviewType)
		{
			case DAYOVERVIEW:
				mTitle = Translation.Translate(inflater.getContext(), R.string.houroverview);
				mSearchViewSwitcher.setVisibility(View.VISIBLE);
				mDateChangeView.findViewById(R.id.weeknext).setOnClickListener(onClick);
				mDateChangeView.findViewById(R.id.weekbefore).setOnClickListener(onClick);
				break;

			case HOURTOTALOVERVIEW:
				mTitle = Utils.join(" ", Translation.Translate(inflater.getContext(), R.string.hours), df.format(mStartDate));
				if (NemoApplication.getSettings().isHourAddEnabled())
				{
					mSearchViewSwitcher.setVisibility(View.VISIBLE);
					// Switches the header to its second child, the one holding the add button that
					// is wired on the next line.
					mSearchViewSwitcher.showNext();
					fragment.findViewById(R.id.discloseimage_add).setOnClickListener(onClick);
				}
				else
					mSearchViewSwitcher.setVisibility(View.GONE);
				break;
		}

		// Either starts a fetch or renders at once, depending on mRequestDone.
		showList();

		return fragment;
	}

	@Override
	public void onPause()
	{
		// Writing state back into the arguments lets a later onCreateView restore the same date
		// and skip refetching.
		if (getArguments() != null)
		{
			getArguments().putBoolean(REQUESTDONE, mRequestDone);
			getArguments().putSerializable(OVERVIEWDATE, mStartDate);
		}
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Nulling the callback and cancelling the task keep a late response from touching this
		// destroyed fragment.
		mCallback = null;
		if (mRequestAsyncTask != null) mRequestAsyncTask.cancel(true);
		super.onDestroy();
	}

	private void approveHours()
	{
		// Only the single-day list holds ActivityTask rows; in DAYOVERVIEW the adapter holds
		// DayActivity rows, and the method does nothing.
		if (mOverviewType.equals(HOURTOTALOVERVIEW))
		{
			HashMap<UUID, List<HourRegistration>> map = new HashMap<>();
			for (int i = 0; i < mActivityListView.getAdapter().getCount(); i++)
			{
				ActivityTask at = (ActivityTask) mActivityListView.getAdapter().getItem(i);
				if (canBeApproved(at))
				{
					Task stored = NemoApplication.dbHelper.getMASObject(at.task._id, Task.class);
					// The row's Task is reloaded from dbHelper so the change is made on the stored
					// copy, not on the row's object.
					if (stored == null) continue;
					for (HourRegistration hr : stored.getHours())
					{
						// Matches by registration id and skips hours already approved, so each
						// registration is added to the map once.
						if (at.hourId.equals(hr._id) && !hr.getIsApproved())
						{
							hr.setIsApproved(true);
							if (!map.containsKey(at.task._id)) map.put(at.task._id, new ArrayList<HourRegistration>());
							map.get(at.task._id).add(hr);
						}
					}
				}
			}

			for (Map.Entry<UUID, List<HourRegistration>> pair : map.entrySet())
			{
				// Saves are grouped per task id, giving one saveRegistrations call per task
				// instead of one per hour.
				NemoApplication.dbHelper.saveRegistrations(pair.getValue(), pair.getKey());
			}

			// Rebuilds the rows from dbHelper so the approved flags, totals and button visibility
			// reflect the save.
			showHistoryHourList();
		}
	}

	/**
	 * Only rows from live Task objects qualify: task set, not yet approved, task class "Timesheet"
	 * and an hour id present. addHourTask's null result also fails here.
	 */
	private boolean canBeApproved(ActivityTask at)
	{
		return at != null && at.task != null && !at.approved && (at.task.getTaskClass().equals("Timesheet") || at.task.getTaskClass().equals("Timesheet"))
				&& at.hourId != null;
	}

	private void nextWeek()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartDate);
		// Week navigation clears mRequestDone, so showList fetches the new week before rendering.
		cal.add(Calendar.DAY_OF_MONTH, 7);
		mStartDate = cal.getTime();
		mRequestDone = false;
		showList();
	}

	private void previousWeek()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartDate);
		cal.add(Calendar.DAY_OF_MONTH, -7);
		mStartDate = cal.getTime();
		mRequestDone = false;
		showList();
	}

	private void setDateChangeBar()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTime(mStartDate);
		// Week number is taken with Monday as the first day, matching initStartDate.
		int week = calendar.get(Calendar.WEEK_OF_YEAR);
		((TextView) mDateChangeView.findViewById(R.id.week)).setText(
				Utils.join(" ", Translation.Translate(getContext(), R.string.week).toLowerCase(Locale.US), week));

		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.setFirstDayOfWeek(Calendar.MONDAY);
		// Moves today to Monday of its week so both numbers use the same week rule.
		nowCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		int thisWeek = nowCalendar.get(Calendar.WEEK_OF_YEAR);
		// The next arrow is hidden only when the shown week number equals the current one;
		// INVISIBLE keeps its space, so the bar layout does not shift.
		if (week != thisWeek)
			mDateChangeView.findViewById(R.id.weeknext).setVisibility(View.VISIBLE);
		else
			mDateChangeView.findViewById(R.id.weeknext).setVisibility(View.INVISIBLE);
	}

	private void initStartDate()
	{
		// Runs only when the arguments held no date, so a passed or restored date is never
		// replaced.
		if (mStartDate == null)
		{
			// Uses the default time zone, so the start is local midnight of the week's first day.
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Moves back by whole days to the first day of the week. Example: Wednesday is 4 and
			// Monday is 2, so -24 * ((4 - 2 + 7) % 7) = -48 hours gives Monday 00:00.
			calendar.add(Calendar.HOUR_OF_DAY, -24 * ((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));  /*go to first day of week */
			mStartDate = calendar.getTime();
		}
	}

	private void showList()
	{
		// Without a context nothing can be rendered, so that case also goes through loadHours.
		if (!mRequestDone || getContext() == null)
			loadHours();
		else
			switch (mOverviewType)
			{
				case DAYOVERVIEW:
					showHistoryDayList();
					setDateChangeBar();
					break;

				case HOURTOTALOVERVIEW:
					showHistoryHourList();
					break;
			}
	}

	private void loadHours()
	{
		// Cancels any earlier request so that only the latest week's response drives the view.
		if (mRequestAsyncTask != null) mRequestAsyncTask.cancel(true);
		// Shows the loading child only when the content child is on screen, so repeated calls do
		// not step past it.
		if (mSwitchView.getDisplayedChild() == 0) mSwitchView.showNext();
		// A UTC calendar has no daylight-saving shifts, so adding 7 days is always exactly 168
		// hours from mStartDate.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(mStartDate);
		cal.add(Calendar.DAY_OF_MONTH, 7);

		Date endOfWeek = cal.getTime();
		// The joins concatenate a JSON query matching tasks with any hour whose adjusted start or
		// adjusted stop lies strictly between mStartDate and endOfWeek. An hour running Sunday
		// 22:00 to Monday 02:00 is found through its stop time. The "fields" part limits the
		// returned task data.
		String filter = Utils.join("",
				Utils.join("",
						Utils.join("",
								Utils.join("",
										"{\"task\":{" + "\"query\":{" + "\"$or\":[" + "{\"registrations.hours.adjustedstarttimestamp\":{\"$gt\":\"",
										Constants.DATE_XML_UTC().format(mStartDate),
										"\",\"$lt\":\""),
								Constants.DATE_XML_UTC().format(endOfWeek),
								"\"}},"),
						"{\"registrations.hours.adjustedstoptimestamp\":{\"$gt\":\"",
						Constants.DATE_XML_UTC().format(mStartDate),
						"\",\"$lt\":\""),
				Constants.DATE_XML_UTC().format(endOfWeek),
				"\"}}" + "]" + "}," +
						"\"fields\":{\"externalcode\":1,\"details.description1\":1,\"details.freecontent\": 1," + "\"details.customer.details.name\":1," +
						"\"details.customer.details.address.street\":1,\"details.customer.details.address.nr\":1," +
						"\"details.customer.details.address.nraddition\":1,\"details.customer.details.address.city\":1," +
						"\"registrations.externalmobileuserid\":1,\"registrations.hours\":1,\"registrations.states.code.internalcode\":1}" + "}}");
		// The callback reads fields of this fragment at the time it fires, so one instance serves
		// every later request.
		if (mCallback == null)
		{
			mCallback = new GetCallback()
			{
				@Override
				public <T extends MAS.IMASObject> void onDataReceived(List<T> data)
				{
					// May be called several times per request; each batch goes to dbHelper before
					// the lists are built from it.
					NemoApplication.dbHelper.replaceObjects(data);
				}

				@Override
				public void onDataComplete(String lastModified)
				{
					// The list is rendered from the stored data only when the fragment is still
					// attached to an activity.
					if (getActivity() != null)
					{
						mRequestDone = true;
						showList();
						mSwitchView.showPrevious();
					}
				}

				@Override
				public void onError(MASErrorType error)
				{
					// A failure still marks the request done and renders whatever is stored, so
					// the loading child does not stay on screen.
					if (getActivity() != null && !getActivity().isFinishing())
					{
						Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.request_failed), Toast.LENGTH_LONG).show();
						mRequestDone = true;
						showList();
						mSwitchView.showPrevious();
					}
				}
			};
		}
		// The week filter is used in both modes; in HOURTOTALOVERVIEW mStartDate is the day's
		// start, so that day lies within the fetched range.
		mRequestAsyncTask = DasRequest.get(DASTask.class, null, null, mCallback, filter);
	}

	/**
	 * Adds the part of one registration inside the week [mStartDate, mStartDate + 7 days) to the
	 * day row whose range holds its stop time. If countInTotal is set, the same amount goes to
	 * total. Registrations spanning midnight are split by recursing on the earlier part.
	 */
	private void addWeekHour(HourRegistration hour, List<DayActivity> dayActivityList, boolean countInTotal, Duration total)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(mStartDate);
		calendar.add(Calendar.DAY_OF_MONTH, 7);
		Date end = calendar.getTime();
		// Skips deleted registrations, ones for which ownHours() is false, ones without a start,
		// and ones with neither a duration nor a stop.
		if (!hour.isDeleted() && hour.ownHours() && hour.adjustedstarttimestamp != null && (hour.adjustedduration != null || hour.adjustedstoptimestamp != null))
		{
			if (hour.adjustedstoptimestamp == null)
			{
				// Derives the stop from start plus duration and writes it into the registration
				// object itself.
				hour.adjustedstoptimestamp = new Date(hour.adjustedstarttimestamp.getTime() + hour.adjustedduration.getTime());
			}
			// Overlap test against the week: the registration must end after its start and begin
			// before its end.
			if (hour.adjustedstoptimestamp.after(mStartDate) && hour.adjustedstarttimestamp.before(end))
			{
				// Clips the stop to one second before the week end, so the stop always falls
				// inside the last day.
				if (hour.adjustedstoptimestamp.after(end))
				{
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.setTime(end);
					cal.add(Calendar.SECOND, -1);
					hour.adjustedstoptimestamp = cal.getTime();
				}

				// The day is chosen by the stop time, so the last day the registration touches
				// gets this portion first.
				DayActivity activity = inDayOverview(hour, dayActivityList);

				if (activity != null)
				{
					Duration duration = activity.calculateDuration(hour);
					activity.duration.add(Calendar.DAY_OF_MONTH, duration.days);
					activity.duration.add(Calendar.HOUR, duration.hours);
					activity.duration.add(Calendar.MINUTE, duration.minutes);

					// countInTotal lets a caller add the time to a row without counting it in the
					// running total.
					if (countInTotal)
					{
						total.add(Calendar.DAY_OF_MONTH, duration.days);
						total.add(Calendar.HOUR, duration.hours);
						total.add(Calendar.MINUTE, duration.minutes);
					}
				}
				else
				{
					// No listed day held the stop, so a new day row is made from the registration
					// and appended.
					activity = new DayActivity(hour);
					dayActivityList.add(activity);
					if (countInTotal)
					{
						total.add(Calendar.DAY_OF_MONTH, activity.duration.days);
						total.add(Calendar.HOUR, activity.duration.hours);
						total.add(Calendar.MINUTE, activity.duration.minutes);
					}
				}

				/*check first day of list*/

				if (activity.starttimestamp.after(hour.adjustedstarttimestamp))
				{
					// The registration began before this day, so its stop is moved to one second
					// before the day start. Example: Tue 22:00 to Wed 02:00 is first booked on
					// Wed, then becomes Tue 22:00 to Tue 23:59:59 for the next call.
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.setTime(activity.starttimestamp);
					cal.add(Calendar.SECOND, -1);
					hour.adjustedstoptimestamp = cal.getTime();
					// Recursion ends when a part falls within a single day, or when its new stop
					// is no longer after mStartDate and the overlap test fails.
					addWeekHour(hour, dayActivityList, countInTotal, total);
				}
			}
		}
	}

	/**
	 * Both callers pass a non-null approved value, so the approved label is shown in both modes; a
	 * null value hides it.
	 */
	private void showTotal(Duration total, Duration approved)
	{
		mTotalView.setVisibility(View.VISIBLE);
		LabeledTextView totalView = mTotalView.findViewById(R.id.labeledtextview_total);
		LabeledTextView totalApprovedView = mTotalView.findViewById(R.id.labeledtextview_totalapproved);
		// With a null approved value the label is hidden, and its text is still set to "0".
		totalApprovedView.setVisibility(approved != null ? View.VISIBLE : View.GONE);
		totalView.setContentText(Duration.getDurationText(total));
		totalApprovedView.setContentText(approved != null ? Duration.getDurationText(approved) : "0");
	}

	/**
	 * Builds the single-day rows from every stored DASTask and from live Tasks that are neither
	 * deleted nor finished, then sums the totals.
	 */
	private void showHistoryHourList()
	{
		Duration totalDuration = new Duration();
		Duration approvedDuration = new Duration();
		List<ActivityTask> activityTaskList = new ArrayList<>();
		// Objects are read in pages of 10 ordered by _id until skip reaches the count taken before
		// the loop.
		int counter = NemoApplication.dbHelper.countAllObjects(DASTask.class, null, null);
		int skip = 0;
		int take = 10;
		boolean showApproveButton = false;

		while (skip < counter)
		{
			List<DASTask> dasTaskList = NemoApplication.dbHelper.getObjects(DASTask.class, null, null, skip, take, "_id");
			for (DASTask dasTask : dasTaskList)
			{
				for (HourRegistration hr : dasTask.getHours())
				{

					// Rows from DASTask objects are always marked approved and have no task, so
					// they cannot be approved or edited.
					addHourTask(hr, activityTaskList, true, dasTask, null);

				}
			}
			dasTaskList.clear();
			skip += take;
		}

		counter = NemoApplication.dbHelper.countAllObjects(Task.class, null, null);
		skip = 0;
		take = 10;

		while (skip < counter)
		{
			List<Task> taskList = NemoApplication.dbHelper.getObjects(Task.class, null, null, skip, take, "_id");
			for (Task t : taskList)
			{
				// Hours of deleted or finished tasks are left out of the list.
				if (!t.isDeleted() && !t.isTaskFinished())
				{
					for (HourRegistration hr : t.getHours())
					{
						ActivityTask at = addHourTask(hr, activityTaskList, hr.getIsApproved(), null, t);
						// The approve button appears if at least one row from a live task
						// qualifies.
						if (canBeApproved(at)) showApproveButton = true;
					}
				}
			}
			taskList.clear();
			skip += take;
		}

		// Sorted before the adapter is built so the rows appear in comparator order.
		Collections.sort(activityTaskList, new ActivityTaskComparator());

		ActivityTaskAdapter activityAdapter = new ActivityTaskAdapter(getContext(), activityTaskList);
		mActivityListView.setAdapter(activityAdapter);

		// The total counts every row and approvedDuration only approved rows; unlike the week
		// view, seconds are included.
		for (ActivityTask activity : activityTaskList)
		{
			totalDuration.add(Calendar.DAY_OF_MONTH, activity.duration.days);
			totalDuration.add(Calendar.HOUR, activity.duration.hours);
			totalDuration.add(Calendar.MINUTE, activity.duration.minutes);
			totalDuration.add(Calendar.SECOND, activity.duration.seconds);

			if (activity.approved)
			{
				approvedDuration.add(Calendar.DAY_OF_MONTH, activity.duration.days);
				approvedDuration.add(Calendar.HOUR, activity.duration.hours);
				approvedDuration.add(Calendar.MINUTE, activity.duration.minutes);
				approvedDuration.add(Calendar.SECOND, activity.duration.seconds);
			}
		}

		showTotal(totalDuration, approvedDuration);

		// Hidden when no row qualifies, so approveHours is reachable only with approvable rows.
		mApprovalButton.setVisibility(showApproveButton ? View.VISIBLE : View.GONE);
	}

	/**
	 * Same filtering as addWeekHour, but the window is one day from mStartDate and one row is made
	 * per registration. Returns null when the registration is skipped, which canBeApproved treats
	 * as not approvable.
	 */
	private ActivityTask addHourTask(HourRegistration hour, List<ActivityTask> activityList, boolean isApproved, DASTask dasTask, Task t)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(mStartDate);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Date end = calendar.getTime();
		if (!hour.isDeleted() && hour.ownHours() && hour.adjustedstarttimestamp != null && (hour.adjustedduration != null || hour.adjustedstoptimestamp != null))
		{
			if (hour.adjustedstoptimestamp == null)
			{
				hour.adjustedstoptimestamp = new Date(hour.adjustedstarttimestamp.getTime() + hour.adjustedduration.getTime());
			}
			if (hour.adjustedstoptimestamp.after(mStartDate) && hour.adjustedstarttimestamp.before(end))
			{
				if (hour.adjustedstoptimestamp.after(end))
				{
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.setTime(end);
					cal.add(Calendar.SECOND, -1);
					hour.adjustedstoptimestamp = cal.getTime();
				}
				// Callers set exactly one of dasTask and t, which tells a history row from a
				// live-task row.
				ActivityTask task = new ActivityTask(hour, isApproved);
				task.historyTask = dasTask;
				task.task = t;
				activityList.add(task);
				return task;
			}
		}
		return null;
	}

	/**
	 * Builds the week view: seven day rows from mStartDate, filled by addWeekHour from stored
	 * DASTask and live Task registrations.
	 */
	private void showHistoryDayList()
	{

		Duration totalDuration = new Duration();
		Duration approvedDuration = new Duration();
		List<DayActivity> dayActivityList = new ArrayList<>();

		int skip;
		int take;

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(mStartDate);

		// One row is seeded per day in UTC 24-hour steps, so days without hours still appear and
		// inDayOverview can find each day.
		for (int i = 0; i < 7; i++)
		{
			dayActivityList.add(new DayActivity(calendar.getTime()));
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		int counter = NemoApplication.dbHelper.countAllObjects(DASTask.class, null, null);
		skip = 0;
		take = 10;
		while (skip < counter)
		{
			List<DASTask> dasTaskList = NemoApplication.dbHelper.getObjects(DASTask.class, null, null, skip, take, "_id");
			for (DASTask dasTask : dasTaskList)
			{
				for (HourRegistration hr : dasTask.getHours())
				{
					// The running total passed here is approvedDuration: it gets every DASTask
					// hour and, from the loop below, only approved Task hours.
					addWeekHour(hr, dayActivityList, true, approvedDuration);
				}
			}
			dasTaskList.clear();
			skip += take;
		}

		counter = NemoApplication.dbHelper.countAllObjects(Task.class, null, null);
		skip = 0;
		take = 10;

		while (skip < counter)
		{
			List<Task> taskList = NemoApplication.dbHelper.getObjects(Task.class, null, null, skip, take, "_id");
			for (Task t : taskList)
			{
				if (!t.isDeleted() && !t.isTaskFinished())
				{
					for (HourRegistration hr : t.getHours())
					{
						// A Task hour's own approval flag decides whether it counts toward
						// approvedDuration.
						addWeekHour(hr, dayActivityList, hr.getIsApproved(), approvedDuration);
					}
				}
			}
			taskList.clear();
			skip += take;
		}

		// Sorting happens after filling, since addWeekHour may append day rows beyond the seven
		// seeded ones.
		Collections.sort(dayActivityList, new ActivityDayComparator());

		ActivityDayAdapter activityAdapter = new ActivityDayAdapter(getContext(), dayActivityList);
		mActivityListView.setAdapter(activityAdapter);

		// The overall total is summed from the day rows' days, hours and minutes; seconds are not
		// added here.
		for (DayActivity activity : dayActivityList)
		{
			totalDuration.add(Calendar.DAY_OF_MONTH, activity.duration.days);
			totalDuration.add(Calendar.HOUR, activity.duration.hours);
			totalDuration.add(Calendar.MINUTE, activity.duration.minutes);
		}

		showTotal(totalDuration, approvedDuration);
	}

	/**
	 * Returns the first day whose start is before and whose stop is after the registration's stop
	 * time, with strict comparisons on both sides. It returns null when no day matches.
	 */
	private DayActivity inDayOverview(HourRegistration hour, List<DayActivity> dayActivityList)
	{
		for (DayActivity activity : dayActivityList)
		{
			if (activity.starttimestamp.before(hour.adjustedstoptimestamp) && activity.stoptimestamp.after(hour.adjustedstoptimestamp))
			{
				return activity;
			}
		}
		return null;
	}


	/**
	 * Item clicks: in the week view a day opens its hour list; in the hour view a row opens the
	 * editor or explains why it cannot.
	 */
	private final AdapterView.OnItemClickListener TaskHistorySelected = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
		{
			view.setSelected(true);

			switch (mOverviewType)
			{

				case DAYOVERVIEW:

					// Opens a new fragment for the day's start with requestDone true, so it
					// renders from stored data without purging or fetching again.
					DayActivity dayActivity = (DayActivity) adapterView.getItemAtPosition(i);

					if (dayActivity != null)
					{
						((MainActivity) getContext()).showFragment(newInstance(HOURTOTALOVERVIEW, dayActivity.starttimestamp, true));
					}
					break;

				case HOURTOTALOVERVIEW:

					final ActivityTask activityTask = (ActivityTask) adapterView.getItemAtPosition(i);

					if (activityTask != null)
					{
						// Approved rows, including every DASTask row, show a warning instead of
						// opening the editor.
						if (activityTask.approved)
						{
							Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning),
									Translation.Translate(getContext(), R.string.registration_approved), Translation.Translate(getContext(), R.string.ok), null);
						}
						else if (activityTask.task != null)
						{
							Task t = NemoApplication.dbHelper.getMASObject(activityTask.task._id, Task.class);
							if (t != null)
							{
								// The editor opens directly for started tasks and for "Timesheet"
								// tasks; other tasks are started first.
								if (t.isTaskStarted() || t.getTaskClass().equals("Timesheet"))
								{
									openHourEdit(activityTask);
								}
								else
								{
									Callable<Void> openMainCallback = new Callable<Void>()
									{
										public Void call()
										{
											openHourEdit(activityTask);
											return null;
										}
									};
									// openHourEdit runs from the callback passed to startTask, so
									// the editor opens only after the start step calls it.
									t.startTask((MainActivity) getActivity(), "Started", openMainCallback);
								}

							}
						}

					}

					break;
			}

		}

	};

	/**
	 * Passes the live task's id and the registration id; only rows with a task reach this method.
	 */
	private void openHourEdit(ActivityTask activityTask)
	{
		((MainActivity) getActivity()).showFragment(HourEditFragment.newInstance(activityTask.task.getId(), activityTask.hourId));

	}

	/**
	 * Without a date, initStartDate picks the current week's start; requestDone false makes
	 * onCreate purge history and showList fetch.
	 */
	public static BaseFragment newInstance(String overviewtype)
	{
		return newInstance(overviewtype, null, false);
	}

	private static BaseFragment newInstance(String overviewtype, Date startdate, Boolean requestDone)
	{
		HourOverviewFragment fragment = new HourOverviewFragment();
		Bundle args = new Bundle();
		// A null type falls back to DAYOVERVIEW, so onCreateView's switch always gets a value.
		args.putString(OVERVIEWTYPE, (overviewtype == null) ? DAYOVERVIEW : overviewtype);
		args.putBoolean(REQUESTDONE, requestDone);
		args.putSerializable(OVERVIEWDATE, startdate);
		fragment.setArguments(args);
		return fragment;
	}

}
