/*
 * Shows the details of one task. onCreateView reads the Task from the database on a background
 * thread while a ViewSwitcher shows its loading child. Back on the UI thread, updateDetails fills
 * the assignment container with labeled blocks in the order the settings list them, and
 * updateDisclosure fills the extra-info container with tappable rows. A tapped row runs
 * discloseOnClick, which picks a follow-up fragment from the row's tag and opens it through
 * MainActivity. While an SLA deadline row is shown and the fragment is visible, updateSLADuration
 * refreshes its countdown and reposts itself through a Handler every 1000 ms. onDestroy removes
 * those pending posts.
 */
package com.mivalin.nemofive.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import businessobjects.Constants;
import businessobjects.MAS.Address;
import businessobjects.MAS.Allocation;
import businessobjects.MAS.Contactperson;
import businessobjects.MAS.CustomerDetails;
import businessobjects.MAS.Deadline;
import businessobjects.MAS.Duration;
import businessobjects.MAS.FreeContent;
import businessobjects.MAS.Installation;
import businessobjects.MAS.Ledo;
import businessobjects.MAS.PlannedMaterial;
import businessobjects.MAS.Registration;
import businessobjects.MAS.Task;
import businessobjects.MAS.TaskDetails;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.Settings.Block;
import businessobjects.MDS.Settings.BlockTask;
import businessobjects.MDS.Settings.Disclosure;
import businessobjects.MDS.Settings.LabelValue;
import businessobjects.MDS.Translation;
import businessobjects.Registration.SLARegistration;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import views.DiscloseView;
import views.LabeledTextView;

public class TaskDetailsFragment extends BaseFragment {
	/**
	 * Root view returned from onCreateView. Wrapping the switcher in this FrameLayout lets
	 * onConfigurationChanged swap in a freshly inflated layout without replacing the fragment's
	 * root. It is null after onDestroyView, and the timer and configuration handler check for
	 * that.
	 */
	private FrameLayout mFrameLayout;
	/**
	 * Written by the loader thread in onCreateView and read by every listener and builder. It is
	 * not cleared in onDestroyView, so a configuration change can rebuild the screen without
	 * another database read.
	 */
	private Task mTask;
	/**
	 * setLoading treats child 1 as the loading state and child 0 as the content. The switcher is
	 * replaced on every configuration change.
	 */
	private ViewSwitcher mTaskSwitcher;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * the SLA refresh runs on that thread.
	 */
	private final Handler mSlaTimerHandler = new Handler();
	/**
	 * Runs one second after updateSLATimer posts it. It checks the view and the task again because
	 * the view may have been destroyed in the meantime. updateSLADuration posts it again, which
	 * forms the refresh loop.
	 */
	private final Runnable slaTimerRunnable = new Runnable() {
		@Override
		public void run() {
			if (mFrameLayout != null && mTask != null) {
				updateSLADuration();
			}
		}
	};
	/**
	 * The tapped view's tag must hold the text to encode; a view without a tag is ignored. The
	 * value comes from the second argument given to linkify in the barcode branches of
	 * updateDetails.
	 */
	private final View.OnClickListener onBarcodeClick = view -> {
		String barcodeValue = (String) view.getTag();
		if (barcodeValue != null && getContext() != null) {
			Dialogs.Barcode(getContext(), Translation.Translate(getContext(), R.string.barcode), barcodeValue);
		}
	};

	/**
	 * Dials the text as displayed, which is the output of Utils.formatPhoneNumber, not the raw
	 * stored number.
	 */
	private final View.OnClickListener onPhoneClick = view -> {
		if (view instanceof TextView) {
			String phonenumber = ((TextView) view).getText().toString();
			Utils.callNumber(getContext(), phonenumber);
		}
	};

	/**
	 * Uses the displayed address text, with the translated "email" string passed as the third
	 * argument.
	 */
	private final View.OnClickListener onEmailClick = view -> {
		if (view instanceof TextView && getContext() != null) {
			String emailaddress = ((TextView) view).getText().toString();
			Utils.sendMail(getContext(), emailaddress, Translation.Translate(getContext(), R.string.email));
		}
	};

	/**
	 * Shared by every disclosure row and by the SLA row. It switches on the row's String tag. Any
	 * tag that matches none of the constants falls to the default branch and is passed to
	 * FreeContentFragment as a key. The hosting context must be a MainActivity, because it is cast
	 * without a check.
	 */
	private final View.OnClickListener discloseOnClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Every view given this listener must carry a non-null String tag; a switch on a null
			// String throws a NullPointerException.
			final String tag = (String) v.getTag();
			if(getContext() == null)
				return;
			final MainActivity activity = (MainActivity) getContext();
			switch (tag) {
				case REGISTRATIONS_DISCLOSE:
					// Looks for an existing "RegistrationsMenu" fragment first. If one is found,
					// it is retargeted to this task and retitled instead of a second copy being
					// stacked.
					Fragment registrationsMenu = activity.backToFragment("RegistrationsMenu");
					// The title uses the field named by statusBarDescription1 and falls back to
					// statusBarDescription2 when that value is empty. getFieldValue must therefore
					// return non-null here.
					String title1 = mTask.getFieldValue(NemoApplication.getSettings().statusBarDescription1(), null);
					if(title1.isEmpty()) title1 = mTask.getFieldValue(NemoApplication.getSettings().statusBarDescription2(), null);

					String newTitle = Utils.join(": ", Translation.Translate(getContext(), R.string.registrations), title1);
					if (registrationsMenu == null) {
						Fragment fragment = TilePager.newInstance(NemoApplication.getSettings().getRegistrationMenu(), newTitle, mTask.getId(), "RegistrationsMenu");
						activity.showFragment(fragment, "RegistrationsMenu");
					}
					else {
						((TilePager) registrationsMenu).taskUpdate(mTask.getId());
						((TilePager) registrationsMenu).setTitle(newTitle);
					}
					break;
				case MATERIAL_DISCLOSE:
					activity.showFragment(MaterialListFragment.newInstance(mTask.getId(), null));
					break;
				case DOCUMENT_DISCLOSE:
					// From Android 10 (Q) on, no storage permission is needed. Below it, documents
					// open only once WRITE_EXTERNAL_STORAGE is granted.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
							activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						activity.showFragment(DocumentFragment.newInstance(mTask.getId()));
					}
					else {
						// The task id is stored on the activity before the request because the
						// permission result (request code 400) is delivered to the activity, not
						// to this fragment.
						activity.mDocumentTaskId = mTask.getId();
						ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 400);
					}
					break;
				case CUSTOMER_DISCLOSE:
					activity.showFragment(CustomerFragment.newInstance(mTask.getId()));
					break;
				case TEAM_DISCLOSE:
					activity.showFragment(TeamPager.newInstance(mTask.getId(), null));
					break;
				case PLANNEDMATERIAL_DISCLOSE:
					activity.showFragment(ArticleTabPager.newInstance(mTask.getId(), null, true));
					break;
				case SLA_DISCLOSE:
					activity.showFragment(SLAFragment.newInstance(mTask.getId()));
					break;
				case RELATED_TASKS_DISCLOSE:
					// Passes the activeRelatedTasks setting along with the task id.
					activity.showFragment(HistoryFragment.newInstance(mTask.getId(), NemoApplication.getSettings().activeRelatedTasks()));
					break;
				case APPOINTMENT_DISCLOSE:
					Fragment fragment = AppointmentEditFragment.newInstance(mTask.getId());
					activity.showFragment(fragment);
					break;
				case INSTALLATION_DISCLOSE:
					// Unlike the other targets, InstallationsFragment receives the whole Task
					// object rather than its id.
					fragment = InstallationsFragment.newInstance(mTask, null);
					activity.showFragment(fragment);
					break;
				default:
					// Reached by rows from Utils.Views.addFreecontentDisclosures, which receives
					// this same listener; the tag itself is the content key.
					fragment = FreeContentFragment.newInstance(mTask.getId(), null, null, tag);
					activity.showFragment(fragment);
					break;
			}
		}
	};

	/**
	 * Each of these values serves both as the tag set on a row and as the switch label in
	 * discloseOnClick. Free-content keys must not collide with them, or they would open the wrong
	 * screen.
	 */
	private static final String CUSTOMER_DISCLOSE = "customer_disclose";
	private static final String REGISTRATIONS_DISCLOSE = "registrations_disclose";
	private static final String TEAM_DISCLOSE = "team_disclose";
	private static final String PLANNEDMATERIAL_DISCLOSE = "plannedmaterial_disclose";
	private static final String INSTALLATION_DISCLOSE = "installation_disclose";
	private static final String MATERIAL_DISCLOSE = "material_disclose";
	private static final String DOCUMENT_DISCLOSE = "document_disclose";
	private static final String SLA_DISCLOSE = "sla_disclose";
	private static final String RELATED_TASKS_DISCLOSE = "related_tasks_disclose";
	private static final String APPOINTMENT_DISCLOSE = "appointment_disclose";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Names the New Relic interaction so monitoring traces for this screen are grouped under
		// this fragment.
		NewRelic.setInteractionName("TaskDetailsFragment");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the view references makes the timer runnable, setLoading and
		// onConfigurationChanged see null and skip work once the view is gone. mTask is kept.
		mTaskSwitcher = null;
		mFrameLayout = null;
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mFrameLayout = new FrameLayout(inflater.getContext());
		mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.task_details, mFrameLayout, false);
		mFrameLayout.addView(mTaskSwitcher);

		if(mTaskID != null) {
			// Switches to the loading child before the thread starts, so the placeholder is
			// visible for the whole database read.
			setLoading(true);
			new Thread(() -> {
				// The database read runs off the main thread. Its result is published only through
				// runOnUiThread below.
				mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
				// A null activity means the fragment was detached before the read finished, so
				// nothing is posted.
				Activity activity = getActivity();
				if(activity != null) {
					activity.runOnUiThread(()  -> {
						// A missing or finished task leaves both containers unfilled. The loading
						// state is still cleared, so the empty content view is shown.
						if(mTask != null && !mTask.isTaskFinished()) {
							updateDetails();
						}
						setLoading(false);
					});
				}
			}).start();

		}

		return mFrameLayout;
	}

	@Override
	public void onDestroy() {
		// The null token removes every pending post of slaTimerRunnable, so the refresh loop stops
		// when the fragment is destroyed.
		mSlaTimerHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(mFrameLayout != null && mTaskSwitcher != null) {
            // The inflater comes from the frame's own context, which onCreateView took from the
            // original inflater.
            LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Removing the old switcher first keeps the frame at exactly one child.
            mFrameLayout.removeAllViews();

            mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.task_details, mFrameLayout, false);
            mFrameLayout.addView(mTaskSwitcher);

            if(mTask != null) {
                updateDetails();
            }
        }
    }

    /**
     * Guarded by the displayed index. A ViewSwitcher wraps around on showNext and showPrevious, so
     * repeated calls with the same flag would otherwise toggle back and forth.
     */
    private void setLoading(boolean loading) {
		if(mTaskSwitcher != null) {
			if(loading) {
				if(mTaskSwitcher.getDisplayedChild() == 0)
					mTaskSwitcher.showNext();
			}
			else {
				if(mTaskSwitcher.getDisplayedChild() == 1)
					mTaskSwitcher.showPrevious();
			}
		}
	}

	/**
	 * mTask must be non-null; its customer details, invoice and address are dereferenced before
	 * the loop. Each configured block name selects one case, and names with no case add nothing.
	 * Block order in the settings decides row order on screen.
	 */
	private void updateDetails() {
		if(mTaskSwitcher != null) {
			ViewGroup assignment = mTaskSwitcher.findViewById(R.id.task_assignment);

			List<Block> blocks = NemoApplication.getSettings().getTaskDetailBlocks();

			CustomerDetails customerDetails = mTask.getCustomerDetails();
			TaskDetails taskDetails = mTask.getDetails();
			Address address = customerDetails.getAddress();
			Address invoiceAddress = customerDetails.getInvoice().getAddress();

			// Clearing first lets this method run again after a configuration change without
			// duplicating rows.
			assignment.removeAllViews();
			for (final Block block : blocks) {
				// Checked per block, so if the fragment detaches partway through, the remaining
				// blocks are skipped rather than built with a null context.
				if(getContext() != null) {
					LabeledTextView planningLine;
					LabeledTextView descriptionLine;

					switch (block.getName()) {
						case "task":
							final boolean showtaskid;

							// showtaskid defaults to true unless the block is a BlockTask with an
							// explicit flag.
							if (block instanceof BlockTask && ((BlockTask) block).showtaskid != null) {
								showtaskid = ((BlockTask) block).showtaskid;
							} else {
								showtaskid = true;
							}

							String external = null;
							// Builds the external id only when there is something to show. For
							// example, externalworkorderid "EW1" and externaltaskid "ET2" with
							// showtaskid true give "EW1 - ET2". With showtaskid false, the
							// external task id is passed as null.
							if(mTask.details.externalworkorderid != null ||
									(mTask.details.externaltaskid != null &&
											showtaskid)) {
								external = Utils.join(" - ", mTask.details.externalworkorderid,
										showtaskid ? mTask.details.externaltaskid : null);
							}

							// Lines of the task block: the work order and task id, the visit type
							// code and description, and the report code and description. addBlock
							// may return null, which every later linkify call checks.
							planningLine = Utils.Views.addBlock(getContext(), assignment, R.string.task, external, Utils.join(" - ", mTask.workorderid
											, showtaskid ? mTask.taskid : null),
									Utils.join(" ", taskDetails.getVisittype().externalcode, taskDetails.getVisittype().getDescription()),
									Utils.join(" ", taskDetails.getReportcode().externalcode, taskDetails.getReportcode().getDescription()));

							if(mTask.isBundledTask()) {
								Utils.Views.addBlock(getContext(), assignment, R.string.bundle, mTask.getDetails().bundlecode);
							}

							// The taskDetailsBarcode setting names at most one of
							// externalworkorderid, externalprojectnumber or externalpartnumber,
							// compared without case. Only that field becomes a tappable barcode.
							if (planningLine != null && mTask.getDetails().externalworkorderid != null
									&& NemoApplication.getSettings().taskDetailsBarcode().equalsIgnoreCase("externalworkorderid")) {
								planningLine.linkify(onBarcodeClick, mTask.getDetails().externalworkorderid);
							}
							break;

						case "cause":
							if(taskDetails.cause != null) {
								Utils.Views.addBlock(getContext(), assignment, R.string.cause, taskDetails.cause.externalcode, taskDetails.cause.description);
							}
							break;

						case "description":
							descriptionLine = Utils.Views.addBlock(getContext(), assignment, R.string.description, taskDetails.getDescription1(), taskDetails.getDescription2());
							// The no-argument Linkify differs from the listener-based linkify used
							// for phone, email and barcode rows.
							if(descriptionLine != null) descriptionLine.Linkify();

							if(mTask.distribution != null && mTask.distribution.description != null) {
								Utils.Views.addBlock(getContext(), assignment, R.string.distribution, mTask.distribution.description);
							}
							break;

						case "region":
							if(mTask.region != null) {
								Utils.Views.addBlock(getContext(), assignment, R.string.region, mTask.region.name);
							}
							break;
						case "reference":
							if(taskDetails.reference != null) {
								Utils.Views.addBlock(getContext(), assignment, R.string.reference, taskDetails.reference);
							}
							break;
						case "company":
							if(mTask.companyid != null) {
								Utils.Views.addBlock(getContext(), assignment, R.string.company, mTask.companyid);
							}
							break;
						case "project":
							// With projectinfo present, the block lists the number, external
							// number, reference, description, start date and duration. Without it,
							// only the project number is shown.
							if(taskDetails.project != null) {
								if(taskDetails.project.projectinfo != null) {
									planningLine = Utils.Views.addBlock(getContext(), assignment, R.string.project, taskDetails.project.number, taskDetails.project.projectinfo.externalprojectnumber
											, taskDetails.project.projectinfo.reference, taskDetails.project.projectinfo.description
											, taskDetails.project.projectinfo.startdate != null ? Constants.DATETIME_FORMAT_DATE().format(taskDetails.project.projectinfo.startdate) : null
											, taskDetails.project.projectinfo.duration != null ? Duration.getDurationText(taskDetails.project.projectinfo.duration) : null);

									if (planningLine != null && taskDetails.project.projectinfo.externalprojectnumber != null
											&& NemoApplication.getSettings().taskDetailsBarcode().equalsIgnoreCase("externalprojectnumber")) {
										planningLine.linkify(onBarcodeClick, taskDetails.project.projectinfo.externalprojectnumber);
									}
								}
								else {
									Utils.Views.addBlock(getContext(), assignment, R.string.project, taskDetails.project.number);
								}

								if(taskDetails.project.partinfo != null) {
									// The part block gets an empty label so it reads as a
									// continuation of the project block above it.
									planningLine = Utils.Views.addBlock(getContext(), assignment, "", taskDetails.project.partinfo.externalpartnumber
											, taskDetails.project.partinfo.reference, taskDetails.project.partinfo.description
											, taskDetails.project.partinfo.startdate != null ? Constants.DATETIME_FORMAT_DATE().format(taskDetails.project.partinfo.startdate) : null
											, taskDetails.project.partinfo.duration != null ? Duration.getDurationText(taskDetails.project.partinfo.duration) : null);

									if (planningLine != null && taskDetails.project.partinfo.externalpartnumber != null
											&& NemoApplication.getSettings().taskDetailsBarcode().equalsIgnoreCase("externalpartnumber")) {
										planningLine.linkify(onBarcodeClick, taskDetails.project.partinfo.externalpartnumber);
									}
								}
							}

							break;

						case "customer":
							Utils.Views.addBlock(getContext(), assignment, R.string.customer, customerDetails.externalcode, customerDetails.name);
							break;
						case "contact":
							// Phone, mobile and mobile2 each get their own row; mobile2 reuses the
							// "mobile" label. Phone rows are tappable only when telephony is
							// enabled, while the email row is always tappable.
							planningLine = Utils.Views.addBlock(getContext(), assignment, R.string.telephone, Utils.formatPhoneNumber(address.phone));
							if (planningLine != null && Utils.isTelephonyEnabled(getContext())) {
								planningLine.linkify(onPhoneClick, null);
							}
							planningLine = Utils.Views.addBlock(getContext(), assignment, R.string.mobile, Utils.formatPhoneNumber(address.mobile));
							if (planningLine != null && Utils.isTelephonyEnabled(getContext())) {
								planningLine.linkify(onPhoneClick, null);
							}
							planningLine = Utils.Views.addBlock(getContext(), assignment, R.string.mobile, Utils.formatPhoneNumber(address.mobile2));
							if (planningLine != null && Utils.isTelephonyEnabled(getContext())) {
								planningLine.linkify(onPhoneClick, null);
							}
							planningLine = Utils.Views.addBlock(getContext(), assignment, R.string.email, address.email);
							if (planningLine != null) {
								planningLine.linkify(onEmailClick, null);
							}
							break;
						case "contactperson":
							// Rows after the name are added with a null label so they group under
							// "Contact". Without a structured contact person, the plain
							// contactname is shown instead.
							Contactperson contactperson = customerDetails.contactperson;
							if(contactperson != null) {
								Utils.Views.addBlock(getContext(), assignment, R.string.contact, Utils.join(" ", contactperson.firstname, contactperson.middlename, contactperson.lastname));

								planningLine = Utils.Views.addBlock(getContext(), assignment, null, Utils.formatPhoneNumber(contactperson.phone));
								if (planningLine != null && Utils.isTelephonyEnabled(getContext())) {
									planningLine.linkify(onPhoneClick, null);
								}
								planningLine = Utils.Views.addBlock(getContext(), assignment, null, Utils.formatPhoneNumber(contactperson.mobile));
								if (planningLine != null && Utils.isTelephonyEnabled(getContext())) {
									planningLine.linkify(onPhoneClick, null);
								}
								planningLine = Utils.Views.addBlock(getContext(), assignment, null, Utils.formatPhoneNumber(contactperson.mobile2));
								if (planningLine != null && Utils.isTelephonyEnabled(getContext())) {
									planningLine.linkify(onPhoneClick, null);
								}
								planningLine = Utils.Views.addBlock(getContext(), assignment, null, contactperson.email);
								if (planningLine != null) {
									planningLine.linkify(onEmailClick, null);
								}
							}
							else {
								Utils.Views.addBlock(getContext(), assignment, R.string.contact, customerDetails.contactname);
							}
							break;
						case "complex":
							String complex = customerDetails.getAddress().complexname;
							if (complex != null) {
								Utils.Views.addBlock(getContext(), assignment, R.string.complex, complex);
							}
							break;
						case "address":
							// Four lines: code and name, street with number and addition, zip code
							// with city and district, then state with country name.
							Utils.Views.addBlock(getContext(), assignment, R.string.work_address, Utils.join(" ", address.getExternalcode(), address.getName())
									, Utils.join(" ", address.getStreet(), address.getNr(), address.getNraddition())
									, Utils.join(" ", address.getZipcode(), address.getCity(), address.getDistrict())
									, Utils.join(" ", address.getState(), address.getCountry().getName()));
							break;
						case "invoice":
							if (invoiceAddress != null) {
								Utils.Views.addBlock(getContext(), assignment, R.string.invoice_address
										, Utils.join(" ", invoiceAddress.getExternalcode(), invoiceAddress.getName())
										, Utils.join(" ", invoiceAddress.getStreet(), invoiceAddress.getNr(), invoiceAddress.getNraddition())
										, Utils.join(" ", invoiceAddress.getZipcode(), invoiceAddress.getCity(), invoiceAddress.getDistrict())
										, Utils.join(" ", invoiceAddress.getState(), invoiceAddress.getCountry() != null ? invoiceAddress.getCountry().getName() : ""));
							}
							break;
						case "callinfo":
							Utils.Views.addBlock(getContext(), assignment, R.string.callinfo, taskDetails.getCaller().info);
							break;
						case "costschargedto":
							if(taskDetails.costschargedto != null) {
								Utils.Views.addBlock(getContext(), assignment, R.string.costschargedto, taskDetails.costschargedto.externalcode,taskDetails.costschargedto.description);
							}
							break;
						case "call":
							// The intake line is added only when the caller has a timestamp. This
							// block also repeats the call info that the separate "callinfo" block
							// shows.
							Utils.Views.addBlock(getContext(), assignment, R.string.caller, taskDetails.getCaller().name, taskDetails.getCaller().contact);
							if(taskDetails.getCaller().timestamp != null) {
								Utils.Views.addBlock(getContext(), assignment, R.string.call, taskDetails.getCaller().intaker, Constants.DATETIME_FORMAT_DATE().format(taskDetails.getCaller().timestamp));
							}
							Utils.Views.addBlock(getContext(), assignment, R.string.callinfo, taskDetails.getCaller().info);
							Utils.Views.addBlock(getContext(), assignment, R.string.reference, taskDetails.getReference());
							break;
						case "comment":
							Utils.Views.addBlock(getContext(), assignment, R.string.comment, mTask.getDetails().getComments());
							break;
						case "plannedmaterials":
							List<PlannedMaterial> plannedMaterials = mTask.getPlannedMaterials();
							// Every material except the last gets a trailing newline, so items
							// stack on separate lines with none after the final one. For example,
							// A, B and C become "A\n", "B\n", "C".
							if (plannedMaterials != null && !plannedMaterials.isEmpty()) {
								List<Object> plannedMaterialStrings = new ArrayList<>();
								for (PlannedMaterial plannedmaterial : plannedMaterials) {
									if(plannedMaterials.indexOf(plannedmaterial) < plannedMaterials.size()-1) {
										plannedMaterialStrings.add(plannedmaterial.toString() + "\n");
									}
									else {
										plannedMaterialStrings.add(plannedmaterial.toString());
									}
								}

								Utils.Views.addBlock(getContext(), assignment, R.string.planned_material, plannedMaterialStrings.toArray());
							}
							break;
						case "allocation":

							// Appointment
							if(taskDetails.getAppointment() != null && taskDetails.getAppointment().starttimestamp != null && taskDetails.getAppointment().stoptimestamp != null) {
								Calendar appointmentStart = Calendar.getInstance();
								appointmentStart.setTime(taskDetails.getAppointment().starttimestamp);

								Calendar appointmentStop = Calendar.getInstance();
								appointmentStop.setTime(taskDetails.getAppointment().stoptimestamp);

								// A compareTo result of 0 means identical instants to the
								// millisecond, so a zero-length appointment shows one timestamp.
								if(appointmentStart.compareTo(appointmentStop) == 0) {
									Utils.Views.addBlock(getContext(), assignment, R.string.appointment
											, taskDetails.getAppointment().starttimestamp == null ? null : Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().starttimestamp)
											, taskDetails.getAppointment().remark);
								}
								else if(appointmentStop.get(Calendar.DAY_OF_YEAR) == appointmentStart.get(Calendar.DAY_OF_YEAR) && appointmentStop.get(Calendar.YEAR) == appointmentStart.get(Calendar.YEAR)) {
									Utils.Views.addBlock(getContext(), assignment, R.string.appointment
											, Utils.join(" - "
													, taskDetails.getAppointment().starttimestamp == null ? null : Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().starttimestamp)
													, taskDetails.getAppointment().stoptimestamp == null ? null : Constants.DATE_FORMAT_DURATION_SHORT().format(taskDetails.getAppointment().stoptimestamp))
											, taskDetails.getAppointment().remark);
								}
								else {
									Utils.Views.addBlock(getContext(), assignment, R.string.appointment
											, Utils.join(" - "
													, taskDetails.getAppointment().starttimestamp == null ? null : Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().starttimestamp)
													, taskDetails.getAppointment().stoptimestamp == null ? null : Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().stoptimestamp))
											, taskDetails.getAppointment().remark);
								}
							}
							else if(taskDetails.getAppointment() != null && (taskDetails.getAppointment().starttimestamp != null || taskDetails.getAppointment().stoptimestamp != null)) {
								Utils.Views.addBlock(getContext(), assignment, R.string.appointment
										, Utils.join(" - "
												, taskDetails.getAppointment().starttimestamp == null ? null : Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().starttimestamp)
												, taskDetails.getAppointment().stoptimestamp == null ? null : Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().stoptimestamp))
										, taskDetails.getAppointment().remark);
							}

							if(taskDetails.getAppointment() != null && taskDetails.getAppointment().departuretimestamp != null) {
								Utils.Views.addBlock(getContext(), assignment, R.string.departbefore, Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().departuretimestamp));
							}

							// Allocations
							List<Allocation> allocations = mTask.getOwnAllocations();
							if(allocations.isEmpty()) {
								if(mTask.allocations != null) {
									// Sorts the task's own list in place using Allocation's
									// natural ordering.
									Collections.sort(mTask.allocations);

									for (Allocation allocation : mTask.allocations) {
										// Get the name of the resource
										MDSResource selectedresource = NemoApplication.dbHelper.getResourceByLoginName(allocation.externalmobileuserid);
										// Falls back to the raw login id when no resource record
										// matches it.
										String resourcename = selectedresource != null ? selectedresource.toString() : allocation.externalmobileuserid;

										// Show  resource with correct timedate
										if(allocation.stoptimestamp != null) {
											// Shows the start as date and time and the stop as
											// time only.
											String daterange = Utils.join(" - "
													, Constants.DATETIME_FORMAT_DATE().format(allocation.timestamp)
													, Constants.DATETIME_FORMAT_TIME().format(allocation.stoptimestamp) );
											Utils.Views.addBlock(getContext(), assignment
													, R.string.planning
													, Utils.join(" ", resourcename, daterange));
										}
										else {
											Utils.Views.addBlock(getContext(), assignment
													, R.string.planning
													, Utils.join(" ", resourcename, Constants.DATETIME_FORMAT_DATE().format(allocation.timestamp)));

										}
									}
								}
								else {
									Utils.Views.addBlock(getContext(), assignment, R.string.planning, Translation.Translate(getContext(), R.string.free_task));
								}
							}
							else {
								Collections.sort(allocations);
								List<Object> allocationStrings = new ArrayList<>();

								for (Allocation allocation : allocations) {
									if (allocation.stoptimestamp != null) {
										String daterange = Utils.join(" - "
												, Constants.DATETIME_FORMAT_DATE().format(allocation.timestamp)
												, Constants.DATETIME_FORMAT_TIME().format(allocation.stoptimestamp) );
										allocationStrings.add(daterange);
									}
									else {
										allocationStrings.add(Constants.DATETIME_FORMAT_DATE().format(allocation.timestamp));
									}
								}
								Utils.Views.addBlock(getContext(), assignment, R.string.planning, allocationStrings.toArray());
							}
							Utils.Views.addBlock(getContext(), assignment, R.string.duration, Duration.getDurationText(taskDetails.getDuration()));
							Utils.Views.addBlock(getContext(), assignment, R.string.priority, mTask.getDetails().getPriority());
							// When the status code has no description, its internal code is shown.
							Utils.Views.addBlock(getContext(), assignment, R.string.status, mTask.currentState().code.description == null ? mTask.currentState().code.internalcode : mTask.currentState().code.description);
							break;
						case "ledos":
							if(mTask.ledolist != null) {
								// Sorted in place on the task, then one row per entry with
								// location, component and defect; any absent part is passed as
								// null.
								Collections.sort(mTask.ledolist);

								for (Ledo addedLedo : mTask.ledolist) {
									Utils.Views.addBlock(getContext(), assignment, R.string.ledo
											, addedLedo.location != null ? addedLedo.location.toString() : null, addedLedo.component != null ? addedLedo.component.toString() : null, addedLedo.defect != null ? addedLedo.defect.toString() : null);
								}
							}
							break;
						case "sla":
							// Only tasks with a current SLA get a row. If a next deadline exists,
							// the "/" content is a placeholder that updateSLADuration replaces at
							// once and keeps refreshing. Otherwise the row says all deadlines are
							// finished.
							if(mTask.getCurrentSLA() != null) {
								Deadline currentdeadline = mTask.getNextSLADeadline();
								if(currentdeadline != null) {
									DiscloseView slaDisclose = new DiscloseView(getContext(), currentdeadline.toString(), "/", ContextCompat.getColor(getContext(), R.color.blue_disclose_pca));
									slaDisclose.setTag(SLA_DISCLOSE);
									slaDisclose.setOnClickListener(discloseOnClick);
									slaDisclose.setLayoutParams(new LinearLayout.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT
											, ViewGroup.LayoutParams.WRAP_CONTENT));
									LinearLayout.LayoutParams slaLayoutParams = (LinearLayout.LayoutParams) slaDisclose.getLayoutParams();
									// A 5 dp margin is converted to pixels for the current screen
									// density.
									int margins = (int) Utils.Views.getDpPixels(getContext(), 5);
									slaLayoutParams.setMargins(margins, margins, margins, margins);
									slaDisclose.setLayoutParams(slaLayoutParams);
									assignment.addView(slaDisclose);

									updateSLADuration();
								}
								else {
									List<SLARegistration> closeddeadlines = mTask.getFinishedSLADeadlines();
									// Takes the last entry of the finished list as returned. An
									// empty list leaves the date text empty.
									SLARegistration lastdeadline = !closeddeadlines.isEmpty() ? closeddeadlines.get(closeddeadlines.size()-1) : null;
									String deadline = "";

									if (lastdeadline != null) {
										deadline = Constants.DATETIME_FORMAT_DATE().format(lastdeadline.timestamp);
									}

									DiscloseView slaDisclose = new DiscloseView(getContext(), Translation.Translate(getContext(), R.string.all_deadlines_finished), deadline, ContextCompat.getColor(getContext(), R.color.blue_disclose_pca));
									slaDisclose.setTag(SLA_DISCLOSE);
									slaDisclose.setOnClickListener(discloseOnClick);
									slaDisclose.setLayoutParams(new LinearLayout.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT
											, ViewGroup.LayoutParams.WRAP_CONTENT));
									LinearLayout.LayoutParams slaLayoutParams = (LinearLayout.LayoutParams) slaDisclose.getLayoutParams();
									int margins = (int) Utils.Views.getDpPixels(getContext(), 5);
									slaLayoutParams.setMargins(margins, margins, margins, margins);
									slaDisclose.setLayoutParams(slaLayoutParams);
									assignment.addView(slaDisclose);
								}
							}
							break;
						case "extra":
							if (block.labelvalues != null) {
								// Values are added as a new block until one block was actually created
								LabeledTextView value = null;
								for (LabelValue labelvalue : block.labelvalues) {
									// Each entry is resolved from the task by field name with the
									// per-value date format. Later pairs are appended as labeled
									// values inside the first block that was created.
									String entry = mTask.getFieldValue(labelvalue.value, labelvalue.dateformat);
									if(value == null) {
										value = Utils.Views.addBlock(getContext(), assignment, Translation.Translate(labelvalue.label), entry);
									}
									else {
										Utils.Views.addLabeledValue(getContext(), assignment, Translation.Translate(labelvalue.label), entry);
									}
								}
							}
							break;
					}
				}
			}

			// Disclosures are rebuilt after every details rebuild, so both sections stay in step
			// after a configuration change.
			updateDisclosure();
		}
	}

	/**
	 * Finds the SLA row by tag anywhere in the frame and does nothing if it is absent. Before the
	 * deadline, the text is the deadline followed by " / " and the remaining time, in normal
	 * color. After it, the row turns red and the " / -" separator supplies the minus sign before
	 * the elapsed time. On the deadline's own day, the short format and a seconds-resolution
	 * duration are used; on other days, the full date and the coarser duration text.
	 */
	public void updateSLADuration() {
		DiscloseView slaDisclose = null;
		if (mFrameLayout != null) {
			slaDisclose = mFrameLayout.findViewWithTag(SLA_DISCLOSE);
		}
		if(mTask.getCurrentSLA() != null) {
			if(slaDisclose != null) {
				if (getContext() != null) {
					Date sladeadline = mTask.getNextSLADeadlineTimestamp();
					String deadlineString = "";
					if (sladeadline != null) {
						Date nowtime = Time.now();
						Duration duration = new Duration(nowtime, sladeadline);

						Calendar now = Calendar.getInstance();
						Calendar deadline = Calendar.getInstance();
						now.setTime(nowtime);
						deadline.setTime(sladeadline);

						// Overdue is a strict millisecond comparison, so at the exact deadline
						// instant the row still shows as not overdue.
						if (nowtime.getTime() > sladeadline.getTime()) {
							slaDisclose.setContentTextColor(ContextCompat.getColor(getContext(), R.color.red_pca));

							if (now.get(Calendar.DAY_OF_YEAR) == deadline.get(Calendar.DAY_OF_YEAR) && now.get(Calendar.YEAR) == deadline.get(Calendar.YEAR)) {
								deadlineString = Utils.join(" / -", Constants.DATE_FORMAT_DURATION_SHORT().format(deadline.getTime()), Duration.getDurationSecondsText(duration));
							} else {
								deadlineString = Utils.join(" / -", Constants.DATETIME_FORMAT_DATE().format(deadline.getTime()), Duration.getDurationText(duration));
							}
						} else {
							slaDisclose.setContentTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
							if (now.get(Calendar.DAY_OF_YEAR) == deadline.get(Calendar.DAY_OF_YEAR) && now.get(Calendar.YEAR) == deadline.get(Calendar.YEAR)) {
								deadlineString = Utils.join(" / ", Constants.DATE_FORMAT_DURATION_SHORT().format(deadline.getTime()), Duration.getDurationSecondsText(duration));
							} else {
								deadlineString = Utils.join(" / ", Constants.DATETIME_FORMAT_DATE().format(deadline.getTime()), Duration.getDurationText(duration));
							}
						}
					}
					slaDisclose.setContentText(deadlineString);

					// The next refresh is scheduled only while the fragment is visible, so a
					// hidden fragment stops its loop after one more update.
					if (isVisible()) {
						updateSLATimer();
					}
				}
			}
		}
	}

	private void updateSLATimer () {
		// Posts the runnable once, one second from now.
		mSlaTimerHandler.postDelayed(slaTimerRunnable, 1000);
	}

	/**
	 * Builds the extra-info rows in the order of the configured disclosures. Each row is tagged
	 * with one of the constants and wired to discloseOnClick where a follow-up screen applies. The
	 * container is cleared first, so repeated calls do not duplicate rows.
	 */
	private void updateDisclosure() {
		if(mTaskSwitcher != null) {
			List<Disclosure> disclosures = NemoApplication.getSettings().getTaskDetailDisclosures();
			ViewGroup assignment = mTaskSwitcher.findViewById(R.id.task_assignment);
			ViewGroup disclosureGroup = mTaskSwitcher.findViewById(R.id.task_extrainfo);

			TaskDetails taskDetails = mTask.getDetails();
			CustomerDetails customerDetails = mTask.getCustomerDetails();

			disclosureGroup.removeAllViews();
			if (getContext() != null) {
				for (Disclosure discloseSettings : disclosures) {
					switch (discloseSettings.getName()) {
						case "freecontent":
							FreeContent freecontent = taskDetails.getFreecontent();
							if (freecontent != null) {
								JSONObject freecontentdata = freecontent.getDocument();
								if (freecontentdata != null) {
									// The same listener and the assignment container are handed
									// over. Rows built there reach discloseOnClick's default
									// branch unless their tags match a constant.
									Utils.Views.addFreecontentDisclosures(getContext(), freecontentdata, disclosureGroup, discloseOnClick, assignment);
								}
							}
							break;
						case "plannedmaterial":
							// Shown only when planned materials are enabled in the settings and
							// the task has at least one; the row shows the count.
							if (NemoApplication.getSettings().isPlannedMaterialsEnabled()) {
								List<PlannedMaterial> plannedMaterials = mTask.getPlannedMaterials();
								if (plannedMaterials != null && !plannedMaterials.isEmpty()) {
									View discloseValue = Utils.Views.addDiscloseValue(getContext(), disclosureGroup, PLANNEDMATERIAL_DISCLOSE, R.string.planned_material
											, Translation.Translate(getContext(), R.string.amount) + ": " + plannedMaterials.size());
									if (discloseValue != null) {
										discloseValue.setOnClickListener(discloseOnClick);
									}
								}
							}
							break;
						case "installation":
							if (customerDetails != null && !customerDetails.getParentInstallations().isEmpty()) {
								String linkText = null;

								List<Installation> installationlist = customerDetails.getParentInstallations();
								// The link text is built in one of three ways. If the task names
								// an installation, the text is its description, or the raw code
								// when no parent matches, followed by the count; for example code
								// "I7" with three parents gives "Installation: I7, Amount 3" in
								// the translated words. A single parent installation shows its own
								// text. Otherwise only the count is shown.
								if(mTask.details.installation != null  && mTask.details.installation.externalcode != null) {
									Installation correctinstallation = customerDetails.getInstallationByExternalCode(mTask.details.installation.externalcode);
									linkText = Utils.join(": ", Translation.Translate(getContext(), R.string.installation), correctinstallation != null ? correctinstallation.toString() : mTask.details.installation.externalcode);
									linkText = Utils.join(", ", linkText, Utils.join(" ", Translation.Translate(getContext(), R.string.amount), installationlist.size()));
								}
								else if(installationlist.size() == 1) {
									for(Installation installation : installationlist) {
										linkText = linkText != null ? Utils.join(", ", linkText, installation.toString()) : installation.toString();
									}
								}
								else {
									linkText = Utils.join(" ", Translation.Translate(getContext(), R.string.amount), installationlist.size());
								}

								View discloseValue = Utils.Views.addDiscloseValue(getContext(), disclosureGroup, INSTALLATION_DISCLOSE, R.string.installations, linkText);
								if (discloseValue != null) {
									discloseValue.setOnClickListener(discloseOnClick);
								}
							}
							break;
						case "customer":
							if (customerDetails != null) {
								String customerName = "";
								// Falls back to the caller's name when the customer name is empty.
								// getName must not return null here.
								if (!customerDetails.getName().isEmpty()) {
									customerName = customerDetails.getName();
								} else if (taskDetails.caller != null) {
									customerName = taskDetails.caller.name;
								}
								View discloseValue = Utils.Views.addDiscloseValue(getContext(), disclosureGroup, CUSTOMER_DISCLOSE, R.string.customer, customerName);
								if (discloseValue != null) {
									discloseValue.setOnClickListener(discloseOnClick);
								}
							}
							break;

						case "registrations":
							// Counts only registrations that filterDeleted keeps, one count per
							// kind.
							int articles = Registration.filterDeleted(mTask.getArticleRegistrations()).size();
							int hours = Registration.filterDeleted(mTask.getHours()).size();
							int forms = Registration.filterDeleted(mTask.getFormRegistrations()).size();
							int actions = Registration.filterDeleted(mTask.getActionAnswers()).size();
							int comments = Registration.filterDeleted(mTask.getComments()).size();
							int solutions = Registration.filterDeleted(mTask.getSolutions()).size();
							int images = Registration.filterDeleted(mTask.getImages()).size();
							int ledoSolutions = Registration.filterDeleted(mTask.getLedoSolutions()).size();

							String articlestring = articles > 0 ? Translation.Translate(getContext(), R.string.materials) : null;
							String hoursstring = hours > 0 ? Translation.Translate(getContext(), R.string.hours) : null;
							String formstring = forms > 0 ? Translation.Translate(getContext(), R.string.answers) : null;
							String actionstring = actions > 0 ? Translation.Translate(getContext(), R.string.actions) : null;
							String commentsstring = comments > 0 ? Translation.Translate(getContext(), R.string.comments) : null;
							String solutionsstring = solutions > 0 ? Translation.Translate(getContext(), R.string.solutions) : null;
							String imagesstring = images > 0 ? Translation.Translate(getContext(), R.string.photos) : null;
							String ledostring = ledoSolutions > 0 ? Translation.Translate(getContext(), R.string.ledoresolutions) : null;

							// Lists the translated name of each kind with at least one entry; for
							// example, two hours and one photo give the hours and photos names
							// joined by ", ". When nothing is listed, the row reads "none".
							String registrations = Utils.join(", ", articlestring, hoursstring, formstring, actionstring, commentsstring, solutionsstring, imagesstring, ledostring);

							if (registrations.isEmpty()) {
								registrations = Translation.Translate(getContext(), R.string.none);
							}

							View registrationsDisclose = Utils.Views.addDiscloseValue(getContext(), disclosureGroup, REGISTRATIONS_DISCLOSE, R.string.registrations, registrations);
							// The row is always shown but opens the registrations menu only if
							// interruption is allowed or the task is already started.
							if (registrationsDisclose != null && (NemoApplication.getSettings().taskInterruptionAllowed() || mTask.isTaskStarted())) {
								registrationsDisclose.setOnClickListener(discloseOnClick);
							}
							break;

						case "team":
							if (mTask.plannedteam != null && mTask.plannedteam.teammembers != null) {
								// Shows the team description, the lead's full name and the member
								// count.
								String teamString = Utils.join(", "
										, mTask.plannedteam.toString()
										, Translation.Translate(getContext(), R.string.teamlead) + ": " + mTask.plannedteam.getTeamLeaderFullName()
										, Translation.Translate(getContext(), R.string.teammembers) + ": " + mTask.plannedteam.teammembers.size()
								);
								View discloseValue = Utils.Views.addDiscloseValue(getContext(), disclosureGroup, TEAM_DISCLOSE, R.string.team, teamString);
								if (discloseValue != null) {
									discloseValue.setOnClickListener(discloseOnClick);
								}
							}
							break;
						case "document":
							// getDocuments must not return null. The row appears only when there
							// is at least one document.
							int documentcount = mTask.getDetails().getDocuments().size();
							if (documentcount > 0) {
								String documentstring = Translation.Translate(getContext(), R.string.amount) + ": " + documentcount;
								View discloselayout = Utils.Views.addDiscloseValue(getContext(), disclosureGroup, DOCUMENT_DISCLOSE, R.string.documents, documentstring);
								if (discloselayout != null) {
									discloselayout.setOnClickListener(discloseOnClick);
								}
							}
							break;

						case "related_tasks":
							// Always allow access.
							View relatedDisclose = Utils.Views.addDiscloseValue(getContext(), disclosureGroup, RELATED_TASKS_DISCLOSE, R.string.related_tasks, " ");
							if (relatedDisclose != null) {
								relatedDisclose.setOnClickListener(discloseOnClick);
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * Stores the task id under "TASKID". A null id leaves the fragment without arguments.
	 */
	public static BaseFragment newInstance(final UUID taskId) {
		final TaskDetailsFragment fragment = new TaskDetailsFragment();
		if (taskId != null) {
			final Bundle args = new Bundle();
			args.putSerializable("TASKID", taskId);
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * Returns the inherited id rather than mTask's, so it is available before the background load
	 * finishes.
	 */
	public UUID getTaskId() {
		return this.mTaskID;
	}
}
