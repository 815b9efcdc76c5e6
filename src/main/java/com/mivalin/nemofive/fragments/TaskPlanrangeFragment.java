/*
 * An Android fragment that offers appointment slots for a task, one week at a time, and submits
 * the slot the user picks. It runs in one of two modes, chosen by its arguments. With a full task
 * object, loadProposal posts a proposal to the planboard, and saving calls sendTaskToMarlin to
 * post the whole task with its distributions. With a task id, loadTaskProposal fetches that task's
 * availabilities, and saving calls scheduleTask to post an allocation. Both loaders refill
 * mListAvailability and set mMonday, then render either a selectable list or a weekday-by-hour
 * grid, depending on the bestfitproposal setting. Week buttons and the resource switch reload the
 * week from mMonday, and every network callback checks that the view or activity still exists
 * before touching it.
 */
package com.mivalin.nemofive.fragments;

import adapters.MarlinProposalAdapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import businessobjects.Constants;
import businessobjects.MAS.Duration;
import businessobjects.MDS.Settings.MarlinAvailabilities;
import businessobjects.MDS.Settings.VisitTimeDuration;
import businessobjects.MDS.Translation;
import businessobjects.Marlin.Distribution;
import businessobjects.Marlin.Marlin;
import businessobjects.Marlin.MarlinAllocation;
import businessobjects.Marlin.MarlinAllocationResponse;
import businessobjects.Marlin.MarlinAppointment;
import businessobjects.Marlin.MarlinAvailability;
import businessobjects.Marlin.MarlinInputAllocation;
import businessobjects.Marlin.MarlinJsonResponse;
import businessobjects.Marlin.MarlinProposal;
import businessobjects.Marlin.MarlinResource;
import businessobjects.Marlin.MarlinSkill;
import businessobjects.Marlin.MarlinTask;
import businessobjects.Marlin.MarlinTaskResponse;
import businessobjects.Marlin.MarlinTimeWindow;
import businessobjects.Marlin.MinimalMarlinTask;
import businessobjects.Marlin.VisitTime;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.net.GetMarlinCallback;
import com.mivalin.nemofive.net.MarlinAllocCallback;
import com.mivalin.nemofive.net.MarlinCallback;
import com.mivalin.nemofive.net.MarlinRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import views.IconTextView;

/**
 * The selected slot lives in mSelectedAvailability, whether it was set by a list row click or a
 * grid cell click; nothing is sent while it is null.
 */
public class TaskPlanrangeFragment extends BaseFragment {

	/**
	 * Bundle keys written by the two factories and read back in onCreateView; the "TASKID" key is
	 * written as a literal and is not read by this class's own code.
	 */
	private static final String MARLINTASK = "marlintask";
	private static final String MARLINTASKID = "marlintaskid";
	private static final String MARLINALLOCATIONID = "marlinallocationid";
	private static final String MARLINDISTRIBUTIONID = "marlindistributionid";
	private static final String DURATION = "duration";
	private static final String ISNEWTASK = "isnewtask";
	private static final String DISTRIBUTIONDESCRIPTION = "distributiondescription";

	/**
	 * Comes from the DURATION argument, or else from the task object; it feeds the request
	 * parameters, the visit-time comparison and the per-resource split in sendTaskToMarlin.
	 */
	private BigDecimal mDuration;
	private MarlinTask mMarlinTask;
	private String mMarlinTaskId;
	private String mMarlinAllocationId;
	private String mMarlinDistributionId;
	private String mDistributionDescription;
	/**
	 * Start of the week on screen; week navigation adds or subtracts seven days from it, and every
	 * load callback resets it, on failure as well.
	 */
	private Calendar mMonday;
	private View mPlanRangeView;
	private FrameLayout mFrameLayout;
	private ViewSwitcher mLoadSwitcher;
	private Switch mResourcesSwitch;

	/**
	 * Final, and refilled in place: each load clears it before the request and the callbacks
	 * append to it, so it only ever holds one response's worth of slots.
	 */
	private final List<MarlinAvailability> mListAvailability = new ArrayList<>();
	private MarlinAvailability mSelectedAvailability;
	/**
	 * Only read by scheduleTask, which passes its negation to createAllocationParameters.
	 */
	private boolean bNewTask;
	/**
	 * Both request handles, and the reusable schedule callback, are kept so that onDestroy can
	 * cancel or drop them.
	 */
	private AsyncTask mAvailRequestAsyncTask;
	private AsyncTask mScheduleAsyncTask;
	private MarlinAllocCallback mScheduleCallback;

	/**
	 * With a null task no arguments are set, so onCreateView finds neither source and returns an
	 * empty frame.
	 */
	public static BaseFragment newInstance(UUID taskID, MarlinTask marlinTask, boolean isNewTask) {
		final BaseFragment fragment = new TaskPlanrangeFragment();
		final Bundle bundle;
		if (marlinTask != null) {
			bundle = new Bundle();
			bundle.putSerializable("TASKID", taskID);
			bundle.putSerializable(MARLINTASK, marlinTask);
			bundle.putBoolean(ISNEWTASK, isNewTask);
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	/**
	 * The appointment id is stored under MARLINTASKID and ends up in mMarlinTaskId, which forms
	 * the task path in the URLs, while the marlinTaskId parameter becomes mMarlinAllocationId.
	 * Arguments are only attached when one of the two ids is non-null. If only the distribution id
	 * is given, neither mode is active and no view is built.
	 */
	public static BaseFragment newInstance(UUID taskID, String marlinAppointmentToShiftId, String marlinTaskId, String marlinDistributionId, BigDecimal duration, boolean isNewTask, String distributionDescription) {
		final BaseFragment fragment = new TaskPlanrangeFragment();
		final Bundle bundle;
		if (marlinAppointmentToShiftId != null || marlinDistributionId != null) {
			bundle = new Bundle();
			bundle.putSerializable("TASKID", taskID);
			bundle.putString(MARLINTASKID, marlinAppointmentToShiftId);
			bundle.putString(MARLINALLOCATIONID, marlinTaskId);
			bundle.putString(MARLINDISTRIBUTIONID, marlinDistributionId);
			bundle.putSerializable(DURATION, duration);
			bundle.putBoolean(ISNEWTASK, isNewTask);
			bundle.putString(DISTRIBUTIONDESCRIPTION, distributionDescription);
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("TaskPlanrangeFragment");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mTitle = Translation.Translate(inflater.getContext(), R.string.plan);
		mFrameLayout = new FrameLayout(inflater.getContext());

		// Each value is read only when present; getSerializable serves as the presence test for
		// string keys too, since strings are serializable.
		if (getArguments() != null) {
			if (getArguments().getSerializable(MARLINTASK) != null)
				mMarlinTask = (MarlinTask) getArguments().getSerializable(MARLINTASK);
			if (getArguments().getSerializable(MARLINTASKID) != null)
				mMarlinTaskId = getArguments().getString(MARLINTASKID);
			if (getArguments().getSerializable(MARLINALLOCATIONID) != null)
				mMarlinAllocationId = getArguments().getString(MARLINALLOCATIONID);
			if (getArguments().getSerializable(MARLINDISTRIBUTIONID) != null)
				mMarlinDistributionId = getArguments().getString(MARLINDISTRIBUTIONID);
			if (getArguments().getSerializable(DURATION) != null)
				mDuration = (BigDecimal) getArguments().getSerializable(DURATION);
			else if (mMarlinTask != null)
				mDuration = mMarlinTask.duration;
			if (getArguments().getSerializable(DISTRIBUTIONDESCRIPTION) != null)
				mDistributionDescription = (String) getArguments().getSerializable(DISTRIBUTIONDESCRIPTION);
			bNewTask = getArguments().getBoolean(ISNEWTASK);
		}

		// Inflation and the first load happen only in one of the two modes; without either, the
		// fragment shows a bare FrameLayout.
		if (mMarlinTaskId != null || mMarlinTask != null) {
			createView(inflater);
			fillForm();
		}

		return mFrameLayout;
	}

	/**
	 * The references are cleared so that late callbacks, which test mLoadSwitcher for null, skip
	 * UI work once the view is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mPlanRangeView = null;
		mFrameLayout = null;
		mLoadSwitcher = null;
		mResourcesSwitch = null;
	}

	/**
	 * Both layouts must provide viewswitcher_load, resources_switch, saveButton, weeknext and
	 * weekbefore, because these are looked up without a null check. The list variant uses
	 * single-choice mode so a tapped row stays highlighted.
	 */
	private void createView(LayoutInflater inflater) {
		if (NemoApplication.getSettings().marlinAvailabilities().bestfitproposal) {
			mPlanRangeView = inflater.inflate(R.layout.taskproposal, mFrameLayout, false);
			ListView listView = mPlanRangeView.findViewById(R.id.listview_proposal);

			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setOnItemClickListener(onItemClick);
		} else {
			mPlanRangeView = inflater.inflate(R.layout.taskplanrange, mFrameLayout, false);
		}
		mFrameLayout.addView(mPlanRangeView);
		mLoadSwitcher = mPlanRangeView.findViewById(R.id.viewswitcher_load);
		mResourcesSwitch = mPlanRangeView.findViewById(R.id.resources_switch);
		mPlanRangeView.findViewById(R.id.saveButton).setOnClickListener(onClick);
		mPlanRangeView.findViewById(R.id.weeknext).setOnClickListener(onClick);
		mPlanRangeView.findViewById(R.id.weekbefore).setOnClickListener(onClick);

		// In task-id mode the switch is shown. A task with fixed or preferred resources, or with
		// more than one required resource, hides it, because loadProposal forces the check off for
		// such tasks anyway. Any other task starts with the configured checked state. The listener
		// is attached after setChecked, so the initial state does not trigger a reload.
		if (NemoApplication.getSettings().marlinAvailabilities().ignoremobileusercheck_switch) {
			if (mMarlinTask == null)
				mResourcesSwitch.setVisibility(View.VISIBLE);
			else if (mMarlinTask.planfixedresourcecodes != null || mMarlinTask.planpreferredresourcecodes != null ||
					(mMarlinTask.numberofrequiredresources != null && mMarlinTask.numberofrequiredresources.intValue() > 1))
				mResourcesSwitch.setVisibility(View.GONE);
			else
				mResourcesSwitch.setChecked(NemoApplication.getSettings().marlinAvailabilities().ignoremobileusercheck_switch_checked);

			mResourcesSwitch.setOnCheckedChangeListener(onCheckChange);
		} else {
			mResourcesSwitch.setVisibility(View.GONE);
		}
	}

	/**
	 * Moves today to the Monday of its Monday-based week in UTC and clears the hours, minutes and
	 * seconds. For example, a Thursday or a Sunday both resolve to the Monday that starts their
	 * week. init=true then lets the first response jump ahead to the first week that has slots.
	 */
	private void fillForm() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		if (mMarlinTaskId != null)
			loadTaskProposal(midnight(calendar), true);
		else if (mMarlinTask != null)
			loadProposal(midnight(calendar), true);
	}

	/**
	 * Mutates and returns the same instance; milliseconds are left as they were.
	 */
	private Calendar midnight(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar;
	}

	/**
	 * Used only by the task-id GET. Received items are appended batch by batch, and the screen is
	 * built once onDataComplete arrives. onError still moves mMonday to the requested week, so the
	 * arrows continue from there, and it posts its UI work to the main thread.
	 */
	private GetMarlinCallback getAvailabilityCallback(final Calendar startDate, final boolean init) {
		return new GetMarlinCallback() {
			@Override
			public <T extends Marlin.IMarlinObject> void onDataReceived(List<T> list) {
				for (T item : list)
					mListAvailability.add((MarlinAvailability) item);
			}

			@Override
			public void onDataComplete() {
				if (mLoadSwitcher != null)
					showProposals(startDate, init);
			}

			@Override
			public void onError(final String message) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					mMonday = startDate;

					getActivity().runOnUiThread(() -> {
						if (mLoadSwitcher == null)
							return;
						setLoading(false);
						adjustHeader(mMonday);
						Toast.makeText(getActivity(), "Error getting availabilities: " + message, Toast.LENGTH_LONG).show();
					});
				}
			}
		};
	}

	/**
	 * On the first load, the week shown is the one holding the earliest slot, if the response had
	 * any; otherwise the requested week is used. Later loads always show the requested week.
	 * Rendering happens before the spinner is turned off and the header is updated.
	 */
	private void showProposals(final Calendar startDate, boolean init) {
		if (getContext() != null) {
			if (init) {
				mMonday = firstAvailabilityMonday();
				if (mMonday == null)
					mMonday = startDate;
			} else {
				mMonday = startDate;
			}

			if (NemoApplication.getSettings().marlinAvailabilities().bestfitproposal) {
				showProposals();
			} else {
				initCalendar();
				showAvailabilities();
			}
			setLoading(false);
			adjustHeader(mMonday);
		}
	}

	/**
	 * The checks against the current child make repeated calls harmless, so calling
	 * setLoading(true) twice does not step past the progress bar.
	 */
	private void setLoading(boolean loading) {
		if (loading && mLoadSwitcher.getCurrentView().getId() != R.id.progressBarTask)
			mLoadSwitcher.showNext();
		else if (!loading && mLoadSwitcher.getCurrentView().getId() == R.id.progressBarTask)
			mLoadSwitcher.showPrevious();
	}

	/**
	 * Returns null and leaves the list unchanged when it is empty. Otherwise it keeps only
	 * availabilities strictly between that Monday and the Monday seven days later, which is held
	 * in "nextMonday". For example, an earliest start on Wednesday 14:00 gives Monday 00:00 UTC of
	 * that week, and the window ends at the following Monday 00:00.
	 */
	private Calendar firstAvailabilityMonday() {
		List<MarlinAvailability> availabilities = new ArrayList<>();
		Calendar min = null;
		Calendar monday;
		Calendar nextMonday;

		// Finds the earliest start by replacing min whenever an item starts strictly before it.
		for (MarlinAvailability availability : mListAvailability) {
			if (min != null && !availability.getStartDate().before(min.getTime()))
				continue;

			min = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			min.setTime(availability.getStartDate());
		}

		// min itself is turned into that Monday at 00:00 UTC and returned, so the caller receives
		// the week start rather than the earliest slot time.
		if (min != null) {
			min.setFirstDayOfWeek(Calendar.MONDAY);
			min.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			monday = midnight(min);
			nextMonday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			nextMonday.setTime(monday.getTime());
			nextMonday.add(Calendar.DATE, 7);

			for (MarlinAvailability availability : mListAvailability) {
				if (availability.getStartDate().after(monday.getTime()) && availability.getStartDate().before(nextMonday.getTime()))
					availabilities.add(availability);
			}

			mListAvailability.clear();
			mListAvailability.addAll(availabilities);
		}

		return min;
	}

	/**
	 * Hides the previous-week arrow when the shown Monday is already in the past. For the current
	 * week, Monday 00:00 is earlier than now, so the arrow is hidden; next week's Monday lies
	 * ahead, so it shows. The header label is the week number of startDate.
	 */
	private void adjustHeader(Calendar startDate) {
		if (startDate.compareTo(Calendar.getInstance(TimeZone.getTimeZone("UTC"))) < 0)
			mLoadSwitcher.findViewById(R.id.weekbefore).setVisibility(View.INVISIBLE);
		else
			mLoadSwitcher.findViewById(R.id.weekbefore).setVisibility(View.VISIBLE);

		TextView textView = mLoadSwitcher.findViewById(R.id.week);
		textView.setText(Utils.join(" ", Translation.Translate(mLoadSwitcher.getContext(), R.string.week), startDate.get(Calendar.WEEK_OF_YEAR)));
	}

	/**
	 * Used only in task-object mode, where mMarlinTask is non-null, because the body below reads
	 * its fields without checks.
	 */
	private void loadProposal(final Calendar startDate, boolean init) {
		final MarlinAvailabilities availabilities = NemoApplication.getSettings().marlinAvailabilities();
		StringBuilder sb = new StringBuilder();
		ArrayList<String> arrayList = new ArrayList<>();
		Calendar endDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Fixed or preferred resources, or more than one required resource, force the flag to
		// true. Otherwise the switch decides when the switch setting is on, and the plain setting
		// decides when it is off.
		boolean ignoreMobileUserCheck;

		if (mMarlinTask != null &&
				(mMarlinTask.planfixedresourcecodes != null || mMarlinTask.planpreferredresourcecodes != null))
			ignoreMobileUserCheck = true;
		else if (mMarlinTask != null && mMarlinTask.numberofrequiredresources != null && mMarlinTask.numberofrequiredresources.intValue() > 1)
			ignoreMobileUserCheck = true;
		else
			ignoreMobileUserCheck = NemoApplication.getSettings().marlinAvailabilities().ignoremobileusercheck_switch ? mResourcesSwitch.isChecked() : NemoApplication.getSettings().marlinAvailabilities().ignoremobileusercheck;

		arrayList.add("groupbytimewindow=true");

		// The first load asks for 21 days so that firstAvailabilityMonday can find slots up to
		// three weeks ahead. Later loads ask for 7 days. For example, a Monday-the-6th start with
		// init gives a finish date on the 27th.
		endDate.setTime(startDate.getTime());
		endDate.add(Calendar.DATE, init ? 21 : 7);

		arrayList.add("startdate=" + Constants.DATE_XML_UTC().format(startDate.getTime()));
		arrayList.add("finishdate=" + Constants.DATE_XML_UTC().format(endDate.getTime()));
		arrayList.addAll(availabilities.createProposalParameters(mDuration, ignoreMobileUserCheck));

		// Joins the parameters into a query string: "?" before the first one and "&" before each
		// of the others.
		for (String param : arrayList) {
			sb.append(sb.length() > 0 ? "&" : "?");
			sb.append(param);
		}

		// The path keeps its %s placeholder and is handed on as it is.
		String url = "/marlin/marlin.mobile/%s/planboard/appointmentoptions" + sb.toString();
		setLoading(true);
		mListAvailability.clear();

		// The proposal carries the task's address, duration, resources, skills and required count,
		// so the server can search slots without a stored task.
		MarlinProposal marlinProposal = new MarlinProposal();
		marlinProposal.address = mMarlinTask.address;
		marlinProposal.duration = mDuration;

		// The region is sent only when checkregion is explicitly true; null or false leaves it
		// out.
		if (availabilities.checkregion != null) {
			if (availabilities.checkregion)
				marlinProposal.region = mMarlinTask.region;
		}

		if (mMarlinTask.planpreferredresourcecodes != null && !mMarlinTask.planpreferredresourcecodes.isEmpty()) {
			marlinProposal.preferredresources = new ArrayList<>();
			for (String resource : mMarlinTask.planpreferredresourcecodes)
				marlinProposal.preferredresources.add(new MarlinResource(resource));
		}

		if (mMarlinTask.planfixedresourcecodes != null && !mMarlinTask.planfixedresourcecodes.isEmpty()) {
			marlinProposal.fixedresources = new ArrayList<>();
			for (String resource : mMarlinTask.planfixedresourcecodes)
				marlinProposal.fixedresources.add(new MarlinResource(resource));
		}

		if (mMarlinTask.numberofrequiredresources != null)
			marlinProposal.numberofrequiredresources = mMarlinTask.numberofrequiredresources;

		if (mMarlinTask.skillcodes != null && !mMarlinTask.skillcodes.isEmpty()) {
			marlinProposal.skills = new ArrayList<>();
			for (String skill : mMarlinTask.skillcodes)
				marlinProposal.skills.add(new MarlinSkill(skill));
		}

		// A visit window is added only when the configured duration and both arrival times are all
		// positive and the task is longer than the configured duration. mDuration must be non-null
		// whenever those settings are set, since it is compared here.
		VisitTimeDuration visitTimeDuration = NemoApplication.getSettings().marlinAvailabilities().visittimeduration;
		if (visitTimeDuration != null && visitTimeDuration.duration != null && visitTimeDuration.duration.compareTo(new BigDecimal(0)) > 0
				&& visitTimeDuration.earliestarrivaltime != null && visitTimeDuration.earliestarrivaltime.compareTo(new BigDecimal(0)) > 0
				&& visitTimeDuration.latestarrivaltime != null && visitTimeDuration.latestarrivaltime.compareTo(new BigDecimal(0)) > 0
				&& mDuration.compareTo(visitTimeDuration.duration) > 0) {
			marlinProposal.visittime = new VisitTime();
			marlinProposal.visittime.earliestarrivaltime = visitTimeDuration.getEarliestArrival();
			marlinProposal.visittime.latestarrivaltime = visitTimeDuration.getLatestArrival();
		}

		MarlinRequest.sendProposalObject(marlinProposal, url, new MarlinCallback() {
			@Override
			public void onComplete(boolean success, MarlinJsonResponse response) {
				// mMonday is set before the outcome is checked, so navigation continues from this
				// week even after an error.
				if (getContext() != null && mLoadSwitcher != null) {
					mMonday = startDate;

					// A parse failure is printed and swallowed, and showProposals still runs with
					// an empty list, which also takes down the spinner. The failure branch hides
					// the spinner itself.
					if (success && response.success) {
						final Gson gson = Utils.getGson(true);
						try {
							List<MarlinAvailability> list = gson.fromJson(response.data, Utils.getTypeForListMarlin(MarlinAvailability.class));
							mListAvailability.addAll(list);
						} catch (Exception e) {
							e.printStackTrace();
						}
						showProposals(startDate, init);
					} else {
						if (getActivity() != null && !getActivity().isFinishing()) {
							adjustHeader(mMonday);
							if (response.getMessage() != null)
								Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
							else
								Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.request_failed), Toast.LENGTH_LONG).show();
						}
						setLoading(false);
					}
				}
			}

			@Override
			public void onComplete(boolean success, MarlinTaskResponse response) {
			}
		});
	}

	/**
	 * Task-id mode. It uses start/end parameter names instead of startdate/finishdate, adds
	 * resourceclass=1, and keeps the request handle so onDestroy can cancel it.
	 */
	private void loadTaskProposal(final Calendar startDate, boolean init) {
		final MarlinAvailabilities availabilities = NemoApplication.getSettings().marlinAvailabilities();
		String url = "/marlin/marlin.mobile/%s/tasks/" + mMarlinTaskId + "/availabilities";
		StringBuilder sb = new StringBuilder();
		ArrayList<String> arrayList = new ArrayList<>();
		Calendar endDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Unlike loadProposal, nothing forces this flag; only the switch or the setting decides
		// it.
		boolean ignoreMobileUserCheck = NemoApplication.getSettings().marlinAvailabilities().ignoremobileusercheck_switch ? mResourcesSwitch.isChecked() : NemoApplication.getSettings().marlinAvailabilities().ignoremobileusercheck;

		endDate.setTime(startDate.getTime());
		endDate.add(Calendar.DATE, init ? 21 : 7);

		arrayList.add("start=" + Constants.DATE_XML_UTC().format(startDate.getTime()));
		arrayList.add("end=" + Constants.DATE_XML_UTC().format(endDate.getTime()));
		arrayList.add("groupbytimewindow=true");
		arrayList.add("resourceclass=" + 1);
		arrayList.addAll(availabilities.createProposalParameters(mDuration, ignoreMobileUserCheck));

		for (String param : arrayList) {
			sb.append(sb.length() > 0 ? "&" : "?");
			sb.append(param);
		}

		url += sb.toString();
		setLoading(true);
		mListAvailability.clear();
		mAvailRequestAsyncTask = MarlinRequest.get(MarlinAvailability.class, url, getAvailabilityCallback(startDate, init));
	}

	/**
	 * Returns the hour of the first listed window that starts at the same local hour as
	 * timeWindow, or -1 when none does. Matching is by hour alone, so windows at 08:00 and 08:30
	 * count as one column.
	 */
	private int getTimeWindowHour(ArrayList<MarlinTimeWindow> list, MarlinTimeWindow timeWindow) {
		Calendar calendar = Calendar.getInstance();
		Calendar compare = Calendar.getInstance();

		compare.setTime(timeWindow.startdatetime);

		for (MarlinTimeWindow element : list) {
			calendar.setTime(element.startdatetime);
			if (calendar.get(Calendar.HOUR_OF_DAY) == compare.get(Calendar.HOUR_OF_DAY))
				return calendar.get(Calendar.HOUR_OF_DAY);
		}
		return -1;
	}

	/**
	 * Rebuilds the grid from scratch in contentview: a header row of hour columns, then seven day
	 * rows starting at mMonday, each holding one empty cell per column.
	 */
	private void initCalendar() {
		Calendar calendar = Calendar.getInstance();
		Calendar compare = Calendar.getInstance();
		LayoutInflater inflater;
		ArrayList<MarlinTimeWindow> timeWindowArrayList = new ArrayList<>();
		int i = 0;

		LinearLayout linearLayout = mPlanRangeView.findViewById(R.id.contentview);
		inflater = (LayoutInflater) linearLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final TableLayout planrangeLayout = (TableLayout) inflater.inflate(R.layout.tablelayout, mFrameLayout, false);
		linearLayout.removeAllViews();
		linearLayout.addView(planrangeLayout);

		// Collects one window per distinct start hour, and marks the first three availabilities in
		// list order with bestoption 0, 1 and 2.
		for (MarlinAvailability availability : mListAvailability) {
			if (availability.timewindow != null && availability.timewindow.startdatetime != null)
				if (timeWindowArrayList.isEmpty() || getTimeWindowHour(timeWindowArrayList, availability.timewindow) == -1)
					timeWindowArrayList.add(availability.timewindow);

			if (i < 3) {
				availability.bestoption = i;
				i++;
			}
		}

		// If not best fit, sort and list timewindows in the time
		if (!NemoApplication.getSettings().marlinAvailabilities().bestfitproposal) {
			Collections.sort(timeWindowArrayList);

			TableRow tableRow = (TableRow) inflater.inflate(R.layout.taskplanrangeheader, planrangeLayout, false);

			// Columns 0 and 1 hold each row's day name and date, so the hour columns start at
			// index 2.
			int column = 2;
			for (MarlinTimeWindow timeWindow : timeWindowArrayList) {
				calendar.setTime(timeWindow.startdatetime);

				planrangeLayout.setColumnStretchable(column++, true);
				TextView textView = new TextView(getContext());
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					textView.setTextAppearance(getContext(), R.style.textLabel);
				else
					textView.setTextAppearance(R.style.textLabel);
				int pixels = (int) Utils.Views.getDpPixels(linearLayout.getContext(), 5);
				textView.setPadding(pixels, pixels, pixels, pixels);
				// Locale.US keeps the hour label in ASCII digits whatever the device locale.
				textView.setText(String.format(Locale.US, "%d", calendar.get(Calendar.HOUR_OF_DAY)));
				tableRow.addView(textView);
			}
			planrangeLayout.addView(tableRow);

			// Calendars here use the device's default zone, and showAvailabilities does too, so
			// the cell ids built below match the ids it looks up.
			calendar.setTime(mMonday.getTime());
			for (int day = 0; day < 7; day++) {
				if (day > 0)
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				tableRow = (TableRow) inflater.inflate(R.layout.taskplanrangerow, planrangeLayout, false);
				((TextView) tableRow.findViewById(R.id.dayname)).setText(Utils.DateUtils.dayToName(getContext(), calendar.get(Calendar.DAY_OF_WEEK)));
				((TextView) tableRow.findViewById(R.id.daydate)).setText(Constants.DATE_FORMAT_SHORTDATE.format(calendar.getTime()));

				for (MarlinTimeWindow timeWindow : timeWindowArrayList) {
					View view = new IconTextView(getContext());

					// Takes the window's time of day and applies the row's date to it.
					compare.setTime(timeWindow.startdatetime);
					compare.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
					compare.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
					compare.set(Calendar.DATE, calendar.get(Calendar.DATE));

					// The id encodes the day and hour: DAY_OF_WEEK * 24 + HOUR_OF_DAY. For
					// example, Tuesday (3) at 14:00 gives 3 * 24 + 14 = 86. Over a week the ids
					// run from 24 (Sunday 00:00) to 191 (Saturday 23:00), one per day and hour.
					view.setId(compare.get(Calendar.DAY_OF_WEEK) * 24 + compare.get(Calendar.HOUR_OF_DAY));
					view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.transparent));
					tableRow.addView(view);
				}
				planrangeLayout.addView(tableRow);
			}
		}
	}

	/**
	 * List mode: a fresh adapter over the shared availability list each time.
	 */
	private void showProposals() {
		ListView listView = mPlanRangeView.findViewById(R.id.listview_proposal);
		if (listView != null)
			listView.setAdapter(new MarlinProposalAdapter(getActivity(), mListAvailability));
	}

	/**
	 * Paints every grid cell that has a slot. It is called again on each cell click to wipe the
	 * previous selection highlight, because it resets every matching cell's background.
	 */
	private void showAvailabilities() {
		Calendar calendar = Calendar.getInstance();

		for (MarlinAvailability availability : mListAvailability) {
			if (availability.timewindow != null && availability.timewindow.startdatetime != null) {
				calendar.setTime(availability.timewindow.startdatetime);
				calendar.set(Calendar.SECOND, 0);
				// Recomputes the cell id used in initCalendar; a slot whose hour has no column
				// finds no view and is skipped.
				int id = calendar.get(Calendar.DAY_OF_WEEK) * 24 + calendar.get(Calendar.HOUR_OF_DAY);
				View view = mPlanRangeView.findViewById(id);
				if (view != null) {
					view.setBackgroundResource(R.drawable.availability);
					if (view instanceof IconTextView) {
						if (availability.getColor(getContext()) != null)
							view.setBackgroundColor(ContextCompat.getColor(view.getContext(), availability.getColor(view.getContext())));
					}
					// Only the first slot that lands in a cell becomes its tag and its click
					// target; later slots in the same day and hour only repaint it.
					if (view.getTag() == null) {
						view.setTag(availability);
						view.setOnClickListener(onClick);
					}
				}
			}
		}
	}

	/**
	 * Task-object save. It rebuilds the task's distributions from the selected slot, one per
	 * resource, and posts the whole task.
	 */
	private void sendTaskToMarlin() {
		final MarlinAvailabilities availabilities = NemoApplication.getSettings().marlinAvailabilities();
		StringBuilder sb = new StringBuilder();
		ArrayList<String> arrayList = new ArrayList<>();

		if (mSelectedAvailability != null) {
			setLoading(true);
			// The distributions are cleared or created so that a repeated save does not stack
			// entries from an earlier attempt.
			if (mMarlinTask.distributions == null)
				mMarlinTask.distributions = new ArrayList<>();
			else
				mMarlinTask.distributions.clear();

			// The region is removed only when checkregion is explicitly false; null leaves it on
			// the task.
			if (availabilities.checkregion != null && !availabilities.checkregion)
				mMarlinTask.region = null;

			// The duration is split evenly across the slot's resources and rounded half-up to
			// whole units. For example, 90 over 2 resources gives 45, and 100 over 3 gives 33.
			BigDecimal duration = null;
			if (mDuration != null)
				duration = mDuration.divide(new BigDecimal(mSelectedAvailability.getResources().size()), 0, RoundingMode.HALF_UP);

			for (String resource : mSelectedAvailability.getResources()) {
				Distribution distribution = new Distribution(mSelectedAvailability.bestproposalstart, resource);

				if (duration != null)
					distribution.duration = duration;

				// resourceInList matches case-insensitively and returns the task's own spelling,
				// so a resource that is fixed or preferred keeps that mark on its own
				// distribution.
				if (mMarlinTask.planfixedresourcecodes != null && resourceInList(mMarlinTask.planfixedresourcecodes, resource) != null) {
					if (distribution.fixedresourcecodes == null)
						distribution.fixedresourcecodes = new ArrayList<>();
					distribution.fixedresourcecodes.add(resourceInList(mMarlinTask.planfixedresourcecodes, resource));
				}

				if (mMarlinTask.planpreferredresourcecodes != null && resourceInList(mMarlinTask.planpreferredresourcecodes, resource) != null) {
					if (distribution.preferredresourcecodes == null)
						distribution.preferredresourcecodes = new ArrayList<>();
					distribution.preferredresourcecodes.add(resourceInList(mMarlinTask.planpreferredresourcecodes, resource));
				}

				if (mSelectedAvailability.getTimeWindowStartDate() != null && mSelectedAvailability.getTimeWindowEndDate() != null)
					distribution.appointment = new MarlinAppointment(mSelectedAvailability.getTimeWindowStartDate(), mSelectedAvailability.getTimeWindowEndDate());

				VisitTimeDuration visitTimeDuration = NemoApplication.getSettings().marlinAvailabilities().visittimeduration;
				if (visitTimeDuration != null && visitTimeDuration.duration != null && visitTimeDuration.duration.compareTo(new BigDecimal(0)) > 0
						&& visitTimeDuration.earliestarrivaltime != null && visitTimeDuration.earliestarrivaltime.compareTo(new BigDecimal(0)) > 0
						&& visitTimeDuration.latestarrivaltime != null && visitTimeDuration.latestarrivaltime.compareTo(new BigDecimal(0)) > 0
						&& mDuration.compareTo(visitTimeDuration.duration) > 0) {
					distribution.visittime = new VisitTime();
					distribution.visittime.earliestarrivaltime = visitTimeDuration.getEarliestArrival();
					distribution.visittime.latestarrivaltime = visitTimeDuration.getLatestArrival();
				}

				distribution.description = mDistributionDescription;

				mMarlinTask.distributions.add(distribution);
			}

			// ignoreMobileUserCheck=true is always sent on this request; stateid=30 is added only
			// when commitTask() is set.
			arrayList.add("ignoreMobileUserCheck=true");
			if (NemoApplication.getSettings().commitTask())
				arrayList.add("stateid=30");
			for (String param : arrayList) {
				sb.append(sb.length() > 0 ? "&" : "?");
				sb.append(param);
			}

			String url = "/marlin/marlin.mobile/%s/tasks" + sb.toString();

			MarlinRequest.sendTaskObject(mMarlinTask, url, new MarlinCallback() {
				@Override
				public void onComplete(boolean success, MarlinJsonResponse response) {
				}

				@Override
				public void onComplete(boolean success, MarlinTaskResponse response) {
					if (getActivity() != null && !getActivity().isFinishing()) {
						setLoading(false);
						if (success && response.success) {
							String message = Translation.Translate(getActivity(), R.string.allocated);

							// For each returned input allocation, a task copy is saved locally
							// under its start time. The message shows the start of the last
							// allocation processed.
							if (mTaskID != null && response.data != null && response.data.distributions != null) {
								for (Distribution distribution : response.data.distributions) {
									if (distribution.inputallocations != null)
										for (MarlinInputAllocation allocation : distribution.inputallocations) {
											NemoApplication.dbHelper.saveTaskCopy(mTaskID, allocation.start, "taskcopy");
											message = String.format(Translation.Translate(getActivity(), R.string.allocated_timestamp), Constants.DATE_FORMAT_DATETIME_YEAR().format(allocation.start.getTime()));
										}
								}
							}
							Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

							// After success, the back stack is unwound to CustomerSearchFragment,
							// or failing that to CustomerEditFragment, each popped inclusively;
							// otherwise two entries are popped.
							if (((MainActivity) getActivity()).backToIfOnBackStack("CustomerSearchFragment"))
								((MainActivity) getActivity()).popBackStack("CustomerSearchFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
							else if (((MainActivity) getActivity()).backToIfOnBackStack("CustomerEditFragment"))
								((MainActivity) getActivity()).popBackStack("CustomerEditFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
							else
								((MainActivity) getActivity()).popBackStack(2);
						} else {
							if (success)
								Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
							else
								Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.request_failed), Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}

	/**
	 * Case-insensitive lookup that returns the list's own element, or null; item must not be null.
	 */
	private String resourceInList(List<String> list, String item) {
		for (String element : list) {
			if (item.equalsIgnoreCase(element))
				return element;
		}
		return null;
	}

	/**
	 * List mode: the tapped row becomes the selection, and setSelected marks it for the row's
	 * selector.
	 */
	private final AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			view.setSelected(true);
			mSelectedAvailability = (MarlinAvailability) parent.getItemAtPosition(position);
		}
	};

	/**
	 * One listener serves the save button, both week arrows and every grid cell; cells carry
	 * generated ids, so they reach the default branch.
	 */
	private final View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// On save, a task object takes precedence over a task id when both are set.
			switch (v.getId()) {
				case R.id.saveButton:
					if (mMarlinTask != null)
						sendTaskToMarlin();
					else if (mMarlinTaskId != null)
						scheduleTask();
					break;
				// Both arrows shift mMonday by seven days and reload a single week without jumping
				// to the first availability.
				case R.id.weeknext: {
					Calendar week = Calendar.getInstance();
					week.setTime(mMonday.getTime());
					week.add(Calendar.DATE, 7);
					if (mMarlinTaskId != null)
						loadTaskProposal(week, false);
					else if (mMarlinTask != null)
						loadProposal(week, false);
					break;
				}
				case R.id.weekbefore: {
					Calendar week = Calendar.getInstance();
					week.setTime(mMonday.getTime());
					week.add(Calendar.DATE, -7);
					if (mMarlinTaskId != null)
						loadTaskProposal(week, false);
					else if (mMarlinTask != null)
						loadProposal(week, false);
					break;
				}
				// Only cells tagged by showAvailabilities react to a click. showAvailabilities
				// runs first to clear the old highlight, then the clicked cell is marked as
				// selected.
				default:
					if (v.getTag() != null) {
						try {
							// Any exception while filling the detail panel is printed and
							// swallowed, so the panel can end up partly filled, because it was
							// cleared first.
							showAvailabilities();
							mSelectedAvailability = (MarlinAvailability) v.getTag();
							v.setBackgroundResource(R.drawable.availability_selected);
							if (mSelectedAvailability.timewindow != null && mSelectedAvailability.timewindow.startdatetime != null) {
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(mSelectedAvailability.bestproposalstart);
								LinearLayout layout = mPlanRangeView.findViewById(R.id.detailview);

								layout.removeAllViews();
								Utils.Views.addLabeledValue(getContext(), layout, R.string.selected, Utils.join(" ", Utils.DateUtils.dayToName(getContext(), calendar.get(Calendar.DAY_OF_WEEK)), Constants.DATE_FORMAT_DATE().format(calendar.getTime())), Utils.join("-", Constants.DATE_FORMAT_DURATION_SHORT.format(mSelectedAvailability.timewindow.startdatetime), Constants.DATE_FORMAT_DURATION_SHORT.format(mSelectedAvailability.timewindow.finishdatetime)));
								// Travel time is shown only when positive; it is multiplied by
								// 1000 and truncated to int for Duration. For example, 12.5
								// becomes 12500.
								if (mSelectedAvailability.traveltimetotal.compareTo(new BigDecimal(0)) > 0)
									Utils.Views.addLabeledValue(getContext(), layout, R.string.travel, Duration.getDurationText(new Duration(mSelectedAvailability.traveltimetotal.multiply(new BigDecimal(1000)).intValue())));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
			}
		}
	};

	/**
	 * Reloads the week on screen so the new check setting takes effect; before the first response
	 * has set mMonday, toggling does nothing.
	 */
	private final CompoundButton.OnCheckedChangeListener onCheckChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mMonday != null) {
				Calendar start = Calendar.getInstance();
				start.setTime(mMonday.getTime());

				if (mMarlinTaskId != null)
					loadTaskProposal(start, false);
				else if (mMarlinTask != null)
					loadProposal(start, false);
			}
		}
	};

	/**
	 * Task-id save: posts one allocation for the selected slot to the task's allocations path, or
	 * to a specific allocation when mMarlinAllocationId is set.
	 */
	private void scheduleTask() {
		String url = "/marlin/marlin.mobile/%s/tasks/" + mMarlinTaskId + "/allocations" + (mMarlinAllocationId != null ? "/" + mMarlinAllocationId : "");
		final MarlinAvailabilities availabilities = NemoApplication.getSettings().marlinAvailabilities();
		StringBuilder sb = new StringBuilder();
		// The URL and its parameters are built even when nothing is selected, but the request only
		// goes out inside the selection check below.
		ArrayList<String> arrayList = new ArrayList<>(availabilities.createAllocationParameters(mDuration, !bNewTask));
		List<MarlinAllocation> arrayObjects = new ArrayList<>();
		final MarlinAllocation marlinAllocation = new MarlinAllocation();

		if (NemoApplication.getSettings().commitTask())
			arrayList.add("stateid=30");

		for (String param : arrayList) {
			sb.append(sb.length() > 0 ? "&" : "?");
			sb.append(param);
		}

		url += sb.toString();

		// The allocation takes its start time, appointment window and resource from the selected
		// slot, and takes its distribution id and description from the arguments.
		if (mSelectedAvailability != null) {
			setLoading(true);

			marlinAllocation.StartDate = mSelectedAvailability.bestproposalstart;

			if (mSelectedAvailability.getTimeWindowStartDate() != null && mSelectedAvailability.getTimeWindowEndDate() != null)
				marlinAllocation.appointment = new MarlinAppointment(mSelectedAvailability.getTimeWindowStartDate(), mSelectedAvailability.getTimeWindowEndDate());

			marlinAllocation.task = new MinimalMarlinTask();
			if (mMarlinDistributionId != null)
				marlinAllocation.distributionid = mMarlinDistributionId;
			marlinAllocation.distribution = new Distribution(mDistributionDescription);
			marlinAllocation.task.taskid = mMarlinTaskId;
			marlinAllocation.ResourceId = mSelectedAvailability.getResource();
			arrayObjects.add(marlinAllocation);

			// The callback is created once and reused for later saves while the fragment lives.
			if (mScheduleCallback == null) {
				mScheduleCallback = new MarlinAllocCallback() {
					@Override
					public void onComplete(boolean success, MarlinAllocationResponse response) {
						if (getActivity() != null && !getActivity().isFinishing()) {
							if (success && response.success) {
								String message = Translation.Translate(getActivity(), R.string.allocated);

								// Only the first returned allocation's start is saved locally and
								// shown in the message. On success the spinner stays up because
								// the fragment is popped.
								if (mTaskID != null && response.data != null && !response.data.isEmpty() &&
										response.data.get(0).StartDate != null) {
									NemoApplication.dbHelper.saveTaskCopy(mTaskID, response.data.get(0).StartDate, "reallocate");
									message = String.format(Translation.Translate(getActivity(), R.string.allocated_timestamp), Constants.DATE_FORMAT_DATETIME_YEAR().format(response.data.get(0).StartDate));
								}

								Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
								if (((MainActivity) getActivity()).backToIfOnBackStack("CustomerSearchFragment"))
									((MainActivity) getActivity()).popBackStack("CustomerSearchFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
								else if (((MainActivity) getActivity()).backToIfOnBackStack("CustomerEditFragment"))
									((MainActivity) getActivity()).popBackStack("CustomerEditFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
								else
									((MainActivity) getActivity()).popBackStack(2);
							} else {
								if (success) {
									setLoading(false);
									Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
								} else {
									setLoading(false);
									Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.request_failed), Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				};
			}

			mScheduleAsyncTask = MarlinRequest.sendAllocations(arrayObjects, url, mScheduleCallback);
		}
	}

	/**
	 * Nulling the field does not detach the callback already handed to sendAllocations; the
	 * activity checks inside the callbacks guard replies that arrive late.
	 */
	@Override
	public void onDestroy() {
		mScheduleCallback = null;
		if (mScheduleAsyncTask != null)
			mScheduleAsyncTask.cancel(true);
		if (mAvailRequestAsyncTask != null)
			mAvailRequestAsyncTask.cancel(true);
		super.onDestroy();
	}
}
