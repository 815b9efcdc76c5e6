/*
 * Shows the details of one Marlin task and lets the user accept it by posting an allocation for
 * themselves. onCreateView reads the task from the arguments, inflates the details layout into a
 * wrapper FrameLayout and calls updateDetails, which fills the blocks configured in settings and
 * then calls updateDisclosure for the tappable rows that open other fragments. The accept button
 * leads to scheduleTask, whose callback either syncs the new allocation and may post a blockade
 * through addBlockade before leaving the screen, or retries with the task's similar tasks one
 * after another. mStartClicked and mLoadSwitcher together keep the loading view shown, including
 * across configuration changes, while a request is running.
 */
package com.mivalin.nemofive.fragments;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import businessobjects.Constants;
import businessobjects.MAS.Contactperson;
import businessobjects.MAS.Duration;
import businessobjects.MDS.Settings.Block;
import businessobjects.MDS.Settings.Disclosure;
import businessobjects.MDS.Translation;
import businessobjects.Marlin.MarlinAddress;
import businessobjects.Marlin.MarlinAllocation;
import businessobjects.Marlin.MarlinAllocationResponse;
import businessobjects.Marlin.MarlinAppointment;
import businessobjects.Marlin.MarlinBlockade;
import businessobjects.Marlin.MarlinBlockadeType;
import businessobjects.Marlin.MarlinCall;
import businessobjects.Marlin.MarlinJsonResponse;
import businessobjects.Marlin.MarlinRelation;
import businessobjects.Marlin.MarlinTask;
import businessobjects.Marlin.MarlinTaskResponse;
import businessobjects.Marlin.MinimalMarlinTask;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.net.MarlinAllocCallback;
import com.mivalin.nemofive.net.MarlinCallback;
import com.mivalin.nemofive.net.MarlinRequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import views.LabeledTextView;

/**
 * The inflated details sit inside mFrameLayout, which stays the fragment's root view, so
 * onConfigurationChanged can swap the layout without replacing that root.
 */
public class MarlinTaskDetailsFragment extends BaseFragment
{
	/**
	 * Argument key for the serialized task; newInstance writes it and onCreateView reads it.
	 */
	protected static final String MARLINTASK = "MARLINTASK";
	private MarlinTask mTask;
	private View mTaskdetails;
	private FrameLayout mFrameLayout;
	private ViewSwitcher mLoadSwitcher;
	/**
	 * True while an allocation request is running; onClick ignores taps while it is set, and
	 * onConfigurationChanged uses it to show the loading view again.
	 */
	private boolean mStartClicked = false;
	private MarlinAllocCallback mCallback;
	/**
	 * Kept so onDestroy can cancel a running allocation request.
	 */
	private AsyncTask mRequestAsyncTask;

	/**
	 * These tags are set on the rows built by updateDisclosure and read back by discloseOnClick to
	 * pick the fragment to open.
	 */
	private static final String DOCUMENT_DISCLOSE = "document_disclose";
	private static final String PLANNEDMATERIAL_DISCLOSE = "plannedmaterial_disclose";
	private static final String CUSTOMER_DISCLOSE = "customer_disclose";
	/**
	 * Registered only below Android Q in onCreateView, so it is null on newer versions; it is
	 * launched only on that same branch.
	 */
	private ActivityResultLauncher<String[]> mActivityResultLauncher;

	private final View.OnClickListener discloseOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String vTag = (String) v.getTag();
			if (getContext() != null) {
				switch (vTag) {
					case DOCUMENT_DISCLOSE:
						String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
						// Below Q the document screen opens only from the permission result
						// callback, once storage write is granted; from Q on it opens directly.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
							mActivityResultLauncher.launch(permissions);
						} else {
							((MainActivity) getContext()).showFragment(DocumentFragment.newInstance(mTask));
						}
						break;
					case PLANNEDMATERIAL_DISCLOSE:
						((MainActivity) getContext()).showFragment(MarlinPlannedMaterialFragment.newInstance(mTask));
						break;
					case CUSTOMER_DISCLOSE:
						((MainActivity) getContext()).showFragment(MarlinCustomerFragment.newInstance(mTask));
						break;
				}
			}
		}
	};

	/**
	 * Only a LabeledTextView dials, using its shown content text as the number.
	 */
	private final View.OnClickListener onPhoneClick = v -> {
		if(v instanceof LabeledTextView)
			Utils.callNumber(getActivity(), ((LabeledTextView)v).getContentText());
	};

	private final View.OnClickListener onClick = v -> {
		if(v.getId() == R.id.acceptButton)
		{
			// Blocks a second submission while the first allocation request is still running.
			if(!mStartClicked) {
				// Null means the allocation is for mTask itself rather than for one of its similar
				// tasks.
				scheduleTask(null);
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Names this screen's interaction for New Relic monitoring.
		NewRelic.setInteractionName("MarlinTaskDetailsFragment");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTitle = Translation.Translate(inflater.getContext(), R.string.details);
		
		// Without arguments mTask stays null, and the layout is shown without details.
		if(getArguments() != null)
			mTask = (MarlinTask)getArguments().getSerializable(MARLINTASK);
		
		mFrameLayout = new FrameLayout(inflater.getContext());			
		mTaskdetails = inflater.inflate(R.layout.task_details, mFrameLayout, false);
		mLoadSwitcher = mTaskdetails.findViewById(R.id.viewswitcher_load);
		mFrameLayout.addView(mTaskdetails);

		// The launcher is registered during view creation because the contract has to be
		// registered before the fragment is started.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
					result -> {
						// Access counts as granted only if every requested permission is true; an
						// empty result map also counts as granted.
						boolean granted = true;
						for (Boolean isGranted : result.values()) {
							granted = granted && isGranted;
						}
						if (granted) {
							// permission granted
							if (getContext() != null) {
								((MainActivity) getContext()).showFragment(DocumentFragment.newInstance(mTask));
							}
						}
					});
		}

		if (mTask != null) {
			updateDetails();
		}
		return mFrameLayout;
	}	
	
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflates the layout so resources for the new configuration apply, using the wrapper's
		// context for the inflater.
		LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		mFrameLayout.removeAllViews();
		mTaskdetails = inflater.inflate(R.layout.task_details, mFrameLayout, false);
		mLoadSwitcher = mTaskdetails.findViewById(R.id.viewswitcher_load);
		// A freshly inflated switcher shows its first child, so the loading child is brought back
		// when a request is still running.
		if (mStartClicked)
			mLoadSwitcher.showNext();
		mFrameLayout.addView(mTaskdetails);
		if(mTask != null)
			updateDetails();
	}

	@Override
	public void onDestroy() {
		this.mCallback = null;
		// Cancels the running request task, if there is one.
		if(mRequestAsyncTask != null) mRequestAsyncTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Rebuilds the task_assignment area from the block list in settings, in that list's order;
	 * block names not matched below are skipped, and it always ends by refreshing the disclosure
	 * rows.
	 */
	private void updateDetails()
	{
		ViewGroup anchor = mTaskdetails.findViewById(R.id.task_assignment);
		List<Block> blocks = NemoApplication.getSettings().getTaskDetailBlocks();
		MarlinAddress address = mTask.address;
		
		mTaskdetails.findViewById(R.id.acceptBar).setVisibility(View.VISIBLE);						
		mTaskdetails.findViewById(R.id.acceptButton).setOnClickListener(this.onClick);					

		// Clearing first keeps repeated calls, such as after a configuration change, from adding
		// the blocks twice.
		anchor.removeAllViews();
		if (getContext() != null) {
			for (Block block : blocks) {
				switch (block.getName()) {
					case "description":
						Utils.Views.addBlock(getContext(), anchor, R.string.description, mTask.description);
						break;
					case "address":
						if (address != null) {
							Utils.Views.addBlock(getContext(), anchor, R.string.work_address,
									Utils.join(" ", address.getExternalcode(), address.getName()),
									Utils.join(" ", address.getStreet(), address.getNr(), address.getNraddition()),
									Utils.join(" ", address.getZipcode(), address.getCity(), address.getDistrict()),
									Utils.join(" ", address.getState(), address.getCountry())
							);
						}
						break;
					case "allocation":
						if (mTask.appointment != null && mTask.appointment.earliestarrivaldatetime != null) {
							Utils.Views.addBlock(getContext(), anchor, R.string.earliestarrival,
									Constants.DATETIME_FORMAT_DATE().format(mTask.appointment.earliestarrivaldatetime)
							);
						}
						if (mTask.startdate != null) {
							if (mTask.duration != null) {
								// Duration is in minutes, so multiplying by 60000 gives
								// milliseconds; for example 90 minutes adds 5,400,000 ms to the
								// start to get the planned end.
								Date enddate = new Date(mTask.startdate.getTime() + mTask.duration.multiply(new BigDecimal(60000)).intValue());
								Utils.Views.addBlock(getContext(), anchor, R.string.planning,
										Constants.DATETIME_FORMAT_DATE().format(mTask.startdate),
										Constants.DATETIME_FORMAT_DATE().format(enddate));
							} else {
								Utils.Views.addBlock(getContext(), anchor, R.string.planning,
										Constants.DATETIME_FORMAT_DATE().format(mTask.startdate));
							}
						} else {
							// A task without a start date is shown as a free task instead of a
							// planned time.
							Utils.Views.addBlock(getContext(), anchor, R.string.planning,
									Translation.Translate(getContext(), R.string.free_task));
						}

						if (mTask.duration != null) {
							// Duration is also converted to milliseconds here before building the
							// displayed text.
							Utils.Views.addLabeledValue(getActivity(), anchor, R.string.duration,
									Duration.getDurationText(new Duration(mTask.duration.multiply(new BigDecimal(60000))
											.intValue()))
							);
						}

						break;
					case "task":
						Utils.Views.addBlock(getContext(), anchor, R.string.task,
								mTask.taskid,
								(mTask.taskgroup != null) ? mTask.taskgroup.description : ""
						);
						break;
					case "call":
						MarlinCall call = mTask.call;
						if (call != null) {
							Utils.Views.addBlock(getContext(), anchor, R.string.caller, call.callername);

							// The call line, with intaker and creation time, appears only when a
							// creation date exists.
							if (call.callcreated != null) {
								Utils.Views.addLabeledValue(getContext(), anchor, R.string.call,
										call.callintaker, Constants.DATETIME_FORMAT_DATE().format(call.callcreated));
							}
						}
						break;
					case "contactperson":
						Contactperson contactPerson = mTask.contactperson;
						if (contactPerson != null) {
							Utils.Views.addBlock(getContext(),
									anchor,
									R.string.contact,
									Utils.join(" ", contactPerson.firstname, contactPerson.middlename, contactPerson.lastname)
							);

							// A null label places the phone rows without a heading under the
							// contact name; the returned view may be null, which is checked before
							// linking.
							LabeledTextView phoneView = Utils.Views.addBlock(getContext(),
									anchor,
									null,
									Utils.formatPhoneNumber(contactPerson.phone));
							// Both mobile rows are added only while the fragment is attached to an
							// activity.
							if (getActivity() != null) {
								if (phoneView != null) {
									// Numbers become tappable only when the device reports
									// telephony support.
									if (Utils.isTelephonyEnabled(getActivity())) {
										phoneView.linkify(this.onPhoneClick, null);
									}
								}
								LabeledTextView mobileView = Utils.Views.addBlock(getActivity(),
										anchor,
										null,
										Utils.formatPhoneNumber(contactPerson.mobile));
								if (mobileView != null) {
									if (Utils.isTelephonyEnabled(getActivity())) {
										mobileView.linkify(this.onPhoneClick, null);
									}
								}
								LabeledTextView mobileView2 = Utils.Views.addBlock(getActivity(),
										anchor,
										null,
										Utils.formatPhoneNumber(contactPerson.mobile2));
								if (mobileView2 != null) {
									if (Utils.isTelephonyEnabled(getActivity())) {
										mobileView2.linkify(this.onPhoneClick, null);
									}
								}
							}
							Utils.Views.addLabeledValue(getActivity(),
									anchor,
									null,
									contactPerson.email);
						}
						break;
					case "contact":
						MarlinRelation relation = mTask.relation;
						if (relation != null) {
							Utils.Views.addBlock(getContext(),
									anchor,
									R.string.name,
									Utils.join(" ",
											relation.firstname,
											relation.middlename,
											relation.lastname)
							);

							// For the relation, phone and mobile are shown with their own labels
							// instead of unlabeled rows.
							LabeledTextView phoneView = Utils.Views.addLabeledValue(getActivity(),
									anchor,
									R.string.telephone,
									Utils.formatPhoneNumber(relation.phone));
							if (phoneView != null) {
								if (Utils.isTelephonyEnabled(getActivity())) {
									phoneView.linkify(this.onPhoneClick, null);
								}
							}
							LabeledTextView mobileView = Utils.Views.addLabeledValue(getActivity(),
									anchor,
									R.string.mobile,
									Utils.formatPhoneNumber(relation.mobile));
							if (mobileView != null) {
								if (Utils.isTelephonyEnabled(getActivity())) {
									mobileView.linkify(this.onPhoneClick, null);
								}
							}
						}
						break;
					case "comment":
						Utils.Views.addBlock(getContext(), anchor, R.string.information, mTask.info);
						break;
				}
			}
		}
		updateDisclosure();
	}

	/**
	 * Rebuilds the task_extrainfo rows from the disclosure list in settings; each row carries a
	 * tag so discloseOnClick knows which fragment to open.
	 */
	public void updateDisclosure() {
		List<Disclosure> disclosures = NemoApplication.getSettings().getTaskDetailDisclosures();
		int amount;
		View disclosureView ;
		ViewGroup anchor = mTaskdetails.findViewById(R.id.task_extrainfo);
		anchor.removeAllViews();
		if (getContext() != null) {
			for (Disclosure disclosure : disclosures) {
				// The customer row appears only when the task has a customer, showing the
				// customer's name.
				if ("customer".equals(disclosure.getName()) && mTask.customer != null) {
					disclosureView = Utils.Views.addDiscloseValue(getContext(),
							anchor,
							CUSTOMER_DISCLOSE,
							R.string.customer,
							mTask.customer.name);
					if (disclosureView != null) {
						disclosureView.setOnClickListener(this.discloseOnClick);

					}
				}
				if ("document".equals(disclosure.getName())) {
					// The documents row is hidden when the count is zero; with three documents it
					// shows the translated amount label followed by ": 3".
					amount = (mTask.documents != null) ? mTask.documents.size() : 0;
					if (amount > 0) {
						disclosureView = Utils.Views.addDiscloseValue(getContext(),
								anchor,
								DOCUMENT_DISCLOSE,
								R.string.documents,
								Translation.Translate(getContext(), R.string.amount) + ": " + amount);
						if (disclosureView != null) {
							disclosureView.setOnClickListener(this.discloseOnClick);
						}
					}
				}
				if ("plannedmaterial".equals(disclosure.getName())) {
					// Planned materials need both the feature setting and a non-empty list.
					if (NemoApplication.getSettings().isPlannedMaterialsEnabled()) {
						List<?> plannedMaterials = mTask.getPlannedMaterials();
						if (plannedMaterials != null && !plannedMaterials.isEmpty()) {
							amount = plannedMaterials.size();
							disclosureView = Utils.Views.addDiscloseValue(getContext(),
									anchor,
									PLANNEDMATERIAL_DISCLOSE,
									R.string.planned_material,
									Translation.Translate(getContext(), R.string.amount) + ": " + amount);
							if (disclosureView != null) {
								disclosureView.setOnClickListener(this.discloseOnClick);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Posts an allocation for mTask, or for the given similar task whose distribution and task ids
	 * then replace mTask's.
	 */
	private void scheduleTask(MinimalMarlinTask aTask){
		String distributionId = mTask.distributionid, taskId = mTask.taskid;
		if(aTask != null) {
			distributionId = aTask.distributionid;
			taskId = aTask.taskid;
		}

		String urlPath;
		// The free-task setting chooses a path keyed by distribution id instead of task id; the %s
		// placeholder is left in the path for MarlinRequest.
		if (NemoApplication.getSettings().freeTaskSchedule()){
			urlPath = "/marlin/marlin.mobile/%s/freeTasks/" + distributionId + "/allocations";
		} else {
			urlPath = "/marlin/marlin.mobile/%s/tasks/" + taskId + "/allocations";
		}

		// Query parameters come from the free-task settings, with stateid=30 appended last.
		ArrayList<String> queryparams = NemoApplication.getSettings().marlinFreeTasks().createParameters(null, null);
		StringBuilder strb = new StringBuilder();
		queryparams.add("stateid=30");
		for (String str : queryparams){
			// The first parameter gets "?" and the rest "&"; for example [a=1, stateid=30] becomes
			// "?a=1&stateid=30".
			if (queryparams.indexOf(str) == 0){
				strb.append("?").append(str);
			} else {
				strb.append("&").append(str);
			}
		}
		urlPath += strb.toString();

		// Switches to the loading view and sets the flag before sending, so further taps are
		// ignored.
		mLoadSwitcher.showNext();
		mStartClicked = true;
		List<MarlinAllocation> allocations = new ArrayList<>();
		final MarlinAllocation allocation  = new MarlinAllocation();
		final String allocatedTaskId = taskId;
		// The allocation starts one minute after Time.now().
		Date now = Time.now();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		cal.add(Calendar.MINUTE, 1);
		allocation.StartDate = cal.getTime();
		// The appointment ends after the task's duration, or after one hour (3,600,000 ms) when no
		// duration is set; a 30-minute task ends 1,800,000 ms after the start.
		allocation.appointment = new MarlinAppointment(allocation.StartDate,
				new Date(allocation.StartDate.getTime()+(mTask.duration != null ? mTask.duration.multiply(new BigDecimal(60000)).intValue() : 1*60*60*1000)));
		allocation.distributionid = distributionId;
		allocation.task = new businessobjects.Marlin.MinimalMarlinTask();
		allocation.task.distributionid = distributionId;
		allocation.task.taskid = allocatedTaskId;
		// The resource is looked up in the local database by the logged-in user name.
		allocation.ResourceId = NemoApplication.dbHelper.getResourceExternalByLoginName(Utils.username);
		allocations.add(allocation);
		// a fresh callback per request, so it refers to the task being scheduled now
		mCallback = new MarlinAllocCallback() {
			@Override
			public void onComplete(boolean success, final MarlinAllocationResponse data) {
				// Results arriving after the activity is gone or finishing are ignored.
				if(getActivity() != null && !getActivity().isFinishing()) {
					mLoadSwitcher.showPrevious();
					mStartClicked = false;
					// Both the request and the server's own success flag must be true for the
					// allocation to count as accepted.
					if(success && data.success) {
						if (data.data != null && !data.data.isEmpty()) {
							// The id of the first returned allocation is handed to syncLater
							// together with the allocated task id.
							String id = data.data.get(0).Id;
							((MainActivity) getActivity()).syncLater(allocatedTaskId, id);
						}
						// A blockade is posted only with a positive blockade setting and a known
						// duration; otherwise the screen is left at once.
						if (NemoApplication.getSettings().freeTaskBlockade() > 0 && mTask.duration != null) {
							addBlockade();
						} else {
							((MainActivity) getActivity()).popBackStack();
						}
					} else if (success) {
						// On a server refusal the similar tasks are tried in list order: first
						// index 0, then the index after the one that just failed. With three
						// similar tasks, a refusal at index 1 tries index 2, and a refusal at
						// index 2 shows the server's message.
						if (aTask == null && mTask.similarTasks != null) {
							scheduleTask(mTask.similarTasks.get(0));
						} else if (aTask != null && mTask.similarTasks != null && mTask.similarTasks.contains(aTask) && mTask.similarTasks.indexOf(aTask) < mTask.similarTasks.size() - 1) {
							scheduleTask(mTask.similarTasks.get(mTask.similarTasks.indexOf(aTask) + 1));
						} else {
							Toast.makeText(getActivity(), data.getMessage(), Toast.LENGTH_LONG).show();
						}
					} else {
						// A failed request shows the translated failure text.
						if(getActivity() != null && !getActivity().isFinishing()) {
							Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.request_failed), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		};
		// The returned task is stored so onDestroy can cancel it.
		mRequestAsyncTask = MarlinRequest.sendAllocations(allocations, urlPath, mCallback);
	}

	private void addBlockade() {
		// No blockade is sent when the task has no duration; scheduleTask then pops the screen
		// itself.
		if (NemoApplication.getSettings().freeTaskBlockade() > 0 && mTask.duration != null) {
			MarlinBlockade blockade = new MarlinBlockade();
			blockade.blockadetype = new MarlinBlockadeType();
			blockade.blockadetype.externalcode = NemoApplication.getSettings().blockadeTypeExternalCode();

			// The blockade starts where the task ends: planned start plus duration, or now plus
			// duration for an unplanned task.
			if (mTask.startdate != null) {
				blockade.start = new Date(mTask.startdate.getTime() + mTask.duration.multiply(new BigDecimal(60000)).intValue());
			} else {
				blockade.start = new Date(Time.now().getTime() + mTask.duration.multiply(new BigDecimal(60000)).intValue());
			}
			// Ends the configured number of minutes after the start; 15 minutes gives 900,000 ms.
			// The long literal keeps the multiplication in long arithmetic.
			blockade.finish = new Date(blockade.start.getTime() + NemoApplication.getSettings().freeTaskBlockade() * 60000L);
			blockade.wholeday = false;

			blockade.resourcecodes = new ArrayList<>();
			blockade.resourcecodes.add(NemoApplication.dbHelper.getResourceExternalByLoginName(Utils.username));

			// The screen is popped from the task-response callback whatever its success flag; the
			// JSON-response overload does nothing.
			MarlinRequest.sendTaskObject(blockade, "/marlin/marlin.mobile/%s/blockades", new MarlinCallback() {
				@Override
				public void onComplete(boolean success, MarlinTaskResponse responseObject) {
					if(getActivity() != null) {
						((MainActivity) getActivity()).popBackStack();					}
				}

				@Override
				public void onComplete(boolean success, MarlinJsonResponse responseObject) {

				}
			});
		}
	}
	
	/**
	 * With a null task no arguments are set, so onCreateView leaves mTask null and shows the
	 * layout without details.
	 */
	public static BaseFragment newInstance(MarlinTask aTask)
	{
		MarlinTaskDetailsFragment f = new MarlinTaskDetailsFragment();
		if(aTask != null)
		{
			Bundle args = new Bundle();
			args.putSerializable(MARLINTASK, aTask);
			f.setArguments(args);		
		}
		return f;
	}	
}
