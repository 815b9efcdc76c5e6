/*
 * Shows the details of one historical task, passed in as a serialized DASTask, inside a
 * FrameLayout that wraps the task_details layout. updateDetails fills the assignment area from the
 * task-detail blocks in the settings and then calls updateDisclosure for the extra-info rows. The
 * first time, it also calls getDocuments, which asks DAS for documents whose external codes match
 * the task's image registrations. PDF rows and disclosure rows share one click listener, which
 * switches on the view tag: disclosure tags open other fragments through MainActivity, and any
 * other tag is a document id that is downloaded and opened. onConfigurationChanged re-inflates the
 * layout and runs updateDetails again on the cached task and documents, and onDestroy cancels both
 * background tasks.
 */
package com.mivalin.nemofive.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import businessobjects.Constants;
import businessobjects.DAS.DASRegistration;
import businessobjects.DAS.DASTask;
import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.Address;
import businessobjects.MAS.Allocation;
import businessobjects.MAS.Contactperson;
import businessobjects.MAS.CustomerDetails;
import businessobjects.MAS.Duration;
import businessobjects.MAS.Ledo;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.MAS.TaskDetails;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.Settings.Block;
import businessobjects.MDS.Settings.Disclosure;
import businessobjects.MDS.Settings.LabelValue;
import businessobjects.MDS.Translation;
import businessobjects.Registration.ImageRegistration;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.DownloadCallback;
import com.mivalin.nemofive.net.GetCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import views.LabeledTextView;

/**
 * Depends on its host being a MainActivity, because every navigation click casts getActivity() to
 * that type.
 */
public class HistoryDetailsFragment extends BaseFragment {

    /**
     * Bundle key for the task. newInstance writes it and onCreateView reads it back.
     */
    protected static final String HISTORYTASK = "HISTORYTASK";
    /**
     * The disclose tags are set as view tags on disclosure rows and matched in discloseOnClick. A
     * tag that matches none of them is treated as a document UUID string.
     */
    private static final String REGISTRATION_DISCLOSE = "registration_disclose";
    private static final String RELATED_TASKS_DISCLOSE = "related_tasks_disclose";
    private static final String PRINT_DISCLOSE = "print_disclose";
    private static final String FORMANSWER_DISCLOSE = "formanswer_disclose";
    /**
     * Root view returned from onCreateView. It stays the same object on configuration changes and
     * only its child is replaced.
     */
    private FrameLayout mFrameLayout;
    /**
     * Inflated task_details layout. Every findViewById for the assignment, extra-info and document
     * areas goes through it, so it must be set before updateDetails, updateDisclosure or
     * updateDocuments runs.
     */
    private View mTaskDetails;
    private DASTask mTask;
    /**
     * Stays null until the first batch of documents arrives. It then keeps the fetched documents,
     * so a configuration change redraws them without a new request.
     */
    private List<DmsDocument> mDocuments;
    /**
     * Pending document query. updateDetails checks its status to avoid starting a second query
     * while one is running, and onDestroy cancels it.
     */
    private AsyncTask mRequestAsyncTask;
    private AsyncTask mDownloadAsyncTask;
    private ActivityResultLauncher<String[]> mActivityResultLauncher;
    /**
     * Document id kept across the permission request, so the result callback knows which document
     * to download.
     */
    private String mDownloadTag;

    /**
     * Shared by the disclosure rows and the PDF rows. It picks the action from the String tag set
     * on the clicked view.
     */
    private final OnClickListener discloseOnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            // A click can arrive after the fragment has been detached. In that case nothing
            // happens.
            if(getActivity() != null) {
                switch (tag) {
                    case RELATED_TASKS_DISCLOSE:
                        ((MainActivity) getActivity()).showFragment(HistoryFragment.newInstance(mTask, true));
                        break;
                    case PRINT_DISCLOSE:
                        ((MainActivity) getActivity()).showFragment(HistoryPrintFragment.newInstance(mTask));
                        break;
                    case REGISTRATION_DISCLOSE:
                        ((MainActivity) getActivity()).showFragment(HistoryOverviewFragment.newInstance(mTask));
                        break;
                    case FORMANSWER_DISCLOSE:
                        ((MainActivity) getActivity()).showFragment(AnswerListFragment.newInstance(mTask));
                        break;
                    default:
                        // any other tag is the id of a PDF document
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE };
                            mDownloadTag = tag;

                            // The launcher is only registered when a task exists and the API level
                            // is below Q. PDF rows only exist when a task was loaded, so on this
                            // branch the launcher has been set.
                            mActivityResultLauncher.launch(permissions);
                        } else {
                            download(tag);
                        }
                }
            }
        }
    };

    /**
     * Shows the tapped view's tag in the barcode dialog under the translated barcode title. Views
     * without a tag, or a detached fragment, are ignored.
     */
    private final OnClickListener onBarcodeClick = v -> {
        String tag = (String) v.getTag();
        if(tag != null && getContext() != null) {
            Dialogs.Barcode(getContext(), Translation.Translate(getContext(), R.string.barcode), tag);
        }
    };

    /**
     * Takes the number from the LabeledTextView content text, not from a tag, which is why the
     * phone rows are linkified with a null value.
     */
    private final OnClickListener onPhoneClick = v -> {
        if(v instanceof LabeledTextView) {
            LabeledTextView labeledtextView = (LabeledTextView) v;
            Utils.callNumber(getContext(), labeledtextView.getContentText());
        }
    };

    /**
     * Uses the view's visible text as the mail address and the translated "email" string as the
     * other argument.
     */
    private final OnClickListener onEmailClick = v -> {
        if(v instanceof TextView && getContext() != null) {
            TextView textView = (TextView) v;
            Utils.sendMail(getContext(), textView.getText().toString(), Translation.Translate(getContext(), R.string.email));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Names this screen's interaction for NewRelic monitoring.
        NewRelic.setInteractionName("HistoryDetailsFragment");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mTitle is inherited from BaseFragment and is set before any task check, so even an empty
        // screen gets a title.
        mTitle = Translation.Translate(inflater.getContext(), R.string.details);
        if(getArguments() != null) {
            // Without arguments, for example when newInstance got a null task, mTask stays null
            // and only the empty FrameLayout is returned.
            mTask = (DASTask) getArguments().getSerializable(HISTORYTASK);
        }
        mFrameLayout = new FrameLayout(inflater.getContext());
        if(mTask != null) {
            // Inflated with attachToRoot false and then added by hand, so the same steps can be
            // repeated in onConfigurationChanged.
            mTaskDetails = inflater.inflate(R.layout.task_details, mFrameLayout, false);
            mFrameLayout.addView(mTaskDetails);
            updateDetails();

            // The Activity Result API requires the launcher to be registered before the fragment
            // reaches the started state. onCreateView runs before that.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                mActivityResultLauncher = registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        permissionsResult -> {
                            // ANDs every granted flag. With the single storage permission,
                            // {WRITE_EXTERNAL_STORAGE: true} gives true and starts the download,
                            // while false ends silently with no message. An empty result map
                            // leaves the value true.
                            boolean result = true;
                            for (boolean item : permissionsResult.values()) {
                                result = result && item;
                            }

                            if (result) {
                                // all requested permissions granted
                                if (getContext() != null) {
                                    // Reads the id that discloseOnClick stored just before
                                    // launching the request.
                                    download(mDownloadTag);
                                }
                            }
                        }
                );
            }
        }
        return mFrameLayout;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout inside the same FrameLayout so resources for the new configuration
        // apply. If no inflater is available, the old views stay untouched.
        LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater != null) {
            // Cleared first so that only one task_details layout is ever inside the frame.
            mFrameLayout.removeAllViews();
            mTaskDetails = inflater.inflate(R.layout.task_details, mFrameLayout, false);
            mFrameLayout.addView(mTaskDetails);
            // Without a task the new layout stays empty, as it does on first creation.
            if(mTask != null) {
                updateDetails();
            }
        }
    }

    /**
     * Builds a document query whose externalcode must be one of the image registrations' external
     * codes. For codes A and B it yields {"document":{"query": {"externalcode": { $in:
     * ["A","B"]}}}}: every code except the last is followed by a comma, and four braces close the
     * four opened ones.
     */
    private void getDocuments() {
        List<ImageRegistration> imageRegistrations = mTask.getImages();
        // With no images, no request is made and mDocuments stays null, so every later
        // updateDetails call checks again.
        if(!imageRegistrations.isEmpty()) {
            String query="{\"document\":{\"query\": {\"externalcode\": { $in: [";
            for(int index=0;index<imageRegistrations.size();index++) {
                ImageRegistration imageRegistration = imageRegistrations.get(index);
                query= Utils.join("", query, "\"", imageRegistration.externalcode, index<imageRegistrations.size()-1?"\",":"\"");
            }
            query= Utils.join("", query, "]}}}}");
            // The returned task is kept so updateDetails can see whether a query is still running
            // and onDestroy can cancel it.
            mRequestAsyncTask = DasRequest.get(DmsDocument.class, null, null, new GetCallback() {
                @Override
                public <T extends MAS.IMASObject> void onDataReceived(List<T> data) {
                    // The list is created on the first callback, and each call appends its items.
                    if(mDocuments == null) {
                        mDocuments = new ArrayList<>();
                    }

                    for(T model : data) {
                        mDocuments.add((DmsDocument) model);
                    }
                }

                @Override
                public void onDataComplete(String message) {
                    // Draws document rows only when at least one document was received.
                    if(!mDocuments.isEmpty()) {
                        updateDocuments(mDocuments);
                    }
                }

                @Override
                public void onError(MASErrorType error) {
                    // The error toast is skipped when the fragment is detached or its activity is
                    // finishing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), Translation.Translate(getActivity(), R.string.request_failed), Toast.LENGTH_LONG).show();
                    }
                }
            }, query);

        }
    }

    /**
     * Rebuilds the assignment area from the settings' block list. Blocks are shown in that list's
     * order, each name selects one case below, and unknown names add nothing. It finishes by
     * rebuilding the disclosure rows.
     */
    private void updateDetails() {
        List<Block> details = NemoApplication.getSettings().getTaskDetailBlocks();
        CustomerDetails customerDetails = mTask.getCustomerDetails();
        TaskDetails taskDetails = mTask.getDetails();
        Address address = customerDetails.getAddress();
        Address invoiceAddress = customerDetails.getInvoice().getAddress();
        ViewGroup layoutAssignment = mTaskDetails.findViewById(R.id.task_assignment);
        // Starts the document query only when no documents are cached and no query is running.
        // Otherwise the cached list is drawn into the current layout, which matters after a
        // configuration change has produced an empty one.
        if(this.mDocuments == null) {
            if(mRequestAsyncTask == null || mRequestAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                getDocuments();
            }
        } else {
            updateDocuments(mDocuments);
        }

        // Cleared before the blocks are added again, so repeated calls, such as after a rotation,
        // do not duplicate rows.
        layoutAssignment.removeAllViews();
        if(getContext() != null) {
            for (Block detail : details) {
                switch (detail.getName()) {
                    case "customer":
                        Utils.Views.addBlock(getContext(), layoutAssignment, R.string.customer, customerDetails.externalcode, customerDetails.name);
                        break;
                    case "contact":
                        // Phone, mobile and second mobile each get a row. A row becomes tappable
                        // only when the device reports telephony support.
                        LabeledTextView textViewPhoneDetail = Utils.Views.addBlock(getContext(), layoutAssignment, R.string.telephone, address.phone);
                        if(getContext() != null) {
                            if (textViewPhoneDetail != null && Utils.isTelephonyEnabled(getContext())) {
                                textViewPhoneDetail.linkify(onPhoneClick, null);
                            }
                            LabeledTextView textViewMobileDetail = Utils.Views.addBlock(getContext(), layoutAssignment, R.string.mobile, address.mobile);
                            if (textViewMobileDetail != null && Utils.isTelephonyEnabled(getContext())) {
                                textViewMobileDetail.linkify(onPhoneClick, null);
                            }
                            LabeledTextView textViewMobile2Detail = Utils.Views.addBlock(getContext(), layoutAssignment, R.string.mobile, address.mobile2);
                            if (textViewMobile2Detail != null && Utils.isTelephonyEnabled(getContext())) {
                                textViewMobile2Detail.linkify(onPhoneClick, null);
                            }
                        }
                        break;
                    case "contactperson":
                        // A structured contact person shows the full name and then unlabeled rows
                        // for numbers and email. Without one, only the plain contactname is shown.
                        Contactperson contactperson = customerDetails.contactperson;
                        if(contactperson != null) {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.contact, Utils.join(" ", contactperson.firstname, contactperson.middlename, contactperson.lastname));
                            // A null label places the formatted number under the contact row
                            // without a heading of its own.
                            LabeledTextView textView = Utils.Views.addBlock(getContext(), layoutAssignment, null, Utils.formatPhoneNumber(contactperson.phone));
                            if(textView != null && Utils.isTelephonyEnabled(getContext())) {
                                textView.linkify(onPhoneClick, null);
                            }
                            textView = Utils.Views.addBlock(getContext(), layoutAssignment, null, Utils.formatPhoneNumber(contactperson.mobile));
                            if(textView != null && Utils.isTelephonyEnabled(getContext())) {
                                textView.linkify(onPhoneClick, null);
                            }
                            textView = Utils.Views.addBlock(getContext(), layoutAssignment, null, Utils.formatPhoneNumber(contactperson.mobile2));
                            if(textView != null && Utils.isTelephonyEnabled(getContext())) {
                                textView.linkify(onPhoneClick, null);
                            }
                            textView = Utils.Views.addBlock(getContext(), layoutAssignment, null, contactperson.email );
                            if(textView != null) {
                                textView.linkify(onEmailClick, null);
                            }
                        } else {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.contact,  customerDetails.contactname);
                        }
                        break;
                    case "complex":
                        String complexname = customerDetails.getAddress().complexname;
                        if(complexname != null) {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.complex, complexname);
                        }
                        break;
                    case "address":
                        // Builds a four-line work address: code and name, street with number and
                        // addition, zip code with city and district, and state with country name.
                        Utils.Views.addBlock(getContext(), layoutAssignment, R.string.work_address,  Utils.join(" ", address.getExternalcode(), address.getName()),
                                Utils.join(" ", address.getStreet(), address.getNr(), address.getNraddition()),
                                Utils.join(" ", address.getZipcode(), address.getCity(), address.getDistrict()),
                                Utils.join(" ", address.getState(), address.getCountry().getName()));
                        break;
                    case "invoice":
                        // The invoice address is optional, and its country is null-checked so a
                        // missing country becomes an empty string.
                        if(invoiceAddress != null) {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.invoice_address, Utils.join(" ", invoiceAddress.getExternalcode(), invoiceAddress.getName()),
                                    Utils.join(" ", invoiceAddress.getStreet(), invoiceAddress.getNr(), invoiceAddress.getNraddition()),
                                    Utils.join(" ", invoiceAddress.getZipcode(), invoiceAddress.getCity(), invoiceAddress.getDistrict()),
                                    Utils.join(" ", invoiceAddress.getState(), invoiceAddress.getCountry() == null ? "" : invoiceAddress.getCountry().getName()));
                        }
                        break;
                    case "task":
                        // The first line is "taskid - workorderid" and the next lines are the
                        // visit type and the report code. If an external work-order id exists,
                        // tapping the row shows it as a barcode.
                        LabeledTextView textView = Utils.Views.addBlock(getContext(), layoutAssignment, R.string.task, Utils.join(" - ", mTask.getTaskid(), mTask.getWorkorderid()), Utils.join(" ", taskDetails.getVisittype().externalcode,taskDetails.getVisittype().getDescription()) ,  Utils.join(" ", taskDetails.getReportcode().externalcode,taskDetails.getReportcode().getDescription()));
                        if (textView != null && mTask.getDetails().externalworkorderid != null) {
                            textView.linkify(onBarcodeClick, mTask.getDetails().externalworkorderid);
                        }
                        break;
                    case "costschargedto":
                        if(taskDetails.costschargedto != null) {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.costschargedto, taskDetails.costschargedto.externalcode, taskDetails.costschargedto.description);
                        }
                        break;
                    case "project":
                        if(taskDetails.project != null)  {
                            if(taskDetails.project.projectinfo != null) {
                                // Adds the project number, then the project info fields. The start
                                // date is formatted as a date and the duration as text, and
                                // missing values are passed as null. The row shows a barcode only
                                // when the taskDetailsBarcode setting equals
                                // "externalprojectnumber", ignoring case.
                                LabeledTextView projectText = Utils.Views.addBlock(getContext(), layoutAssignment, R.string.project, taskDetails.project.number, taskDetails.project.projectinfo.externalprojectnumber, taskDetails.project.projectinfo.reference, taskDetails.project.projectinfo.description, taskDetails.project.projectinfo.startdate!=null ? Constants.DATETIME_FORMAT_DATE().format(taskDetails.project.projectinfo.startdate) : null, taskDetails.project.projectinfo.duration != null ?  Duration.getDurationText(taskDetails.project.projectinfo.duration): null);
                                if(projectText != null && taskDetails.project.projectinfo.externalprojectnumber != null && NemoApplication.getSettings().taskDetailsBarcode().equalsIgnoreCase("externalprojectnumber")) {
                                    projectText.linkify(onBarcodeClick, taskDetails.project.projectinfo.externalprojectnumber);
                                }
                            } else {
                                Utils.Views.addBlock(getContext(), layoutAssignment, R.string.project, taskDetails.project.number);
                            }

                            if(taskDetails.project.partinfo != null) {
                                // Part info is added under an empty label, following the project
                                // row. Its barcode depends on the setting equalling
                                // "externalpartnumber".
                                LabeledTextView partText = Utils.Views.addBlock(getContext(), layoutAssignment, "", taskDetails.project.partinfo.externalpartnumber, taskDetails.project.partinfo.reference, taskDetails.project.partinfo.description, taskDetails.project.partinfo.startdate!=null ? Constants.DATETIME_FORMAT_DATE().format(taskDetails.project.partinfo.startdate):null, taskDetails.project.partinfo.duration != null ?  Duration.getDurationText(taskDetails.project.partinfo.duration): null);
                                if(partText != null && taskDetails.project.partinfo.externalpartnumber != null && NemoApplication.getSettings().taskDetailsBarcode().equalsIgnoreCase("externalpartnumber")) {
                                    partText.linkify(onBarcodeClick, taskDetails.project.partinfo.externalpartnumber);
                                }
                            }
                        }
                        break;
                    case "description":
                        Utils.Views.addBlock(getContext(), layoutAssignment, R.string.description, taskDetails.getDescription1(), taskDetails.getDescription2());
                        if(mTask.distribution != null && mTask.distribution.description != null) {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.distribution, mTask.distribution.description);
                        }
                        break;
                    case "call":
                        // The "call" block also adds the call info and the reference. If
                        // "callinfo" or "reference" is configured as well, those values appear
                        // twice.
                        Utils.Views.addBlock(getContext(), layoutAssignment, R.string.caller, taskDetails.getCaller().name, taskDetails.getCaller().contact);
                        if(taskDetails.getCaller().timestamp != null) {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.call, taskDetails.getCaller().intaker,  Constants.DATETIME_FORMAT_DATE().format(taskDetails.getCaller().timestamp));
                        }
                        Utils.Views.addBlock(getContext(), layoutAssignment, R.string.callinfo, taskDetails.getCaller().info);
                        Utils.Views.addBlock(getContext(), layoutAssignment, R.string.reference, taskDetails.getReference());
                        break;
                    case "callinfo":
                        Utils.Views.addBlock(getContext(), layoutAssignment, R.string.callinfo, taskDetails.getCaller().info);
                        break;
                    case "comment":
                        Utils.Views.addBlock(getContext(), layoutAssignment, R.string.comment, mTask.getDetails().getComments());
                        break;
                    case "reference":
                        if(taskDetails.reference != null) {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.reference, taskDetails.reference);
                        }
                        break;
                    case "company":
                        if(mTask.companyid != null) {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.company, mTask.companyid);
                        }
                        break;
                    case "allocation":
                        // With both times set: equal start and stop show one date-time. On the
                        // same calendar day the stop is shown in the short duration format.
                        // Otherwise both are shown as full date-times.
                        if(taskDetails.getAppointment().starttimestamp != null && taskDetails.getAppointment().stoptimestamp != null) {
                            Calendar startCalendar = Calendar.getInstance();
                            startCalendar.setTime(taskDetails.getAppointment().starttimestamp);

                            Calendar stopCalendar = Calendar.getInstance();
                            stopCalendar.setTime(taskDetails.getAppointment().stoptimestamp);

                            // compareTo is 0 only for the same millisecond, and then one date-time
                            // is shown. For example, start 09:00 and stop 11:00 on the same day
                            // fall into the next branch, and the stop time is formatted with the
                            // short duration pattern.
                            if (startCalendar.compareTo(stopCalendar) == 0) {
                                Utils.Views.addBlock(getContext(), layoutAssignment, R.string.appointment, taskDetails.getAppointment().starttimestamp == null ? null : Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().starttimestamp), taskDetails.getAppointment().remark);
                            } else if (stopCalendar.get(Calendar.YEAR) == startCalendar.get(Calendar.YEAR) && stopCalendar.get(Calendar.DAY_OF_YEAR) == startCalendar.get(Calendar.DAY_OF_YEAR)) {
                                Utils.Views.addBlock(getContext(), layoutAssignment, R.string.appointment, Utils.join(" - ", taskDetails.getAppointment().starttimestamp == null ? null : Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().starttimestamp), taskDetails.getAppointment().stoptimestamp == null ? null : Constants.DATE_FORMAT_DURATION_SHORT().format(taskDetails.getAppointment().stoptimestamp)), taskDetails.getAppointment().remark);
                            } else {
                                Utils.Views.addBlock(getContext(), layoutAssignment, R.string.appointment, Utils.join(" - ", taskDetails.getAppointment().starttimestamp == null ? null : Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().starttimestamp), taskDetails.getAppointment().stoptimestamp == null ? null : Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().stoptimestamp)), taskDetails.getAppointment().remark);
                            }
                        } else if((taskDetails.getAppointment() != null && taskDetails.getAppointment().starttimestamp != null) || (taskDetails.getAppointment() != null && taskDetails.getAppointment().stoptimestamp != null)) {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.appointment, Utils.join(" - ", taskDetails.getAppointment().starttimestamp == null ? null : Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().starttimestamp), taskDetails.getAppointment().stoptimestamp == null ? null : Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().stoptimestamp)), taskDetails.getAppointment().remark);
                        }
                        // A departure time gets its own "depart before" row.
                        if(taskDetails.getAppointment() != null && taskDetails.getAppointment().departuretimestamp != null) {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.departbefore, Constants.DATETIME_FORMAT_DATE().format(taskDetails.getAppointment().departuretimestamp));
                        }
                        // The task's own allocations are listed together in one planning block.
                        // Otherwise each task allocation gets its own row prefixed with the
                        // resource found by login name. If there are no allocations at all, the
                        // translated "free task" text is shown.
                        List<Allocation> allocations = mTask.getOwnAllocations();
                        if(!allocations.isEmpty()) {
                            // Sorts in place with Allocation's natural order, which also reorders
                            // the list held by the task.
                            Collections.sort(allocations);
                            List<String> planningtexts = new ArrayList<>();
                            for(Allocation allocation : allocations) {
                                if(allocation.stoptimestamp != null) {
                                    // With a stop time an entry reads "start date-time - stop
                                    // time". Without one, only the start is shown.
                                    planningtexts.add(Utils.join(" - ", Constants.DATETIME_FORMAT_DATE().format(allocation.timestamp), Constants.DATETIME_FORMAT_TIME().format(allocation.stoptimestamp)));
                                } else {
                                    planningtexts.add(Constants.DATETIME_FORMAT_DATE().format(allocation.timestamp));
                                }
                            }
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.planning, planningtexts.toArray());
                        } else if(mTask.allocations != null) {
                            Collections.sort(mTask.allocations);
                            for(Allocation allocation : mTask.allocations) {
                                // Looks up a resource per allocation and falls back to the raw
                                // mobile user id when no resource is found.
                                MDSResource resource = NemoApplication.dbHelper.getResourceByLoginName(allocation.externalmobileuserid);
                                String planningText  = resource != null ?  resource.toString() :  allocation.externalmobileuserid;
                                if(allocation.stoptimestamp != null) {
                                    String momentText = Utils.join(" - ", Constants.DATETIME_FORMAT_DATE().format(allocation.timestamp), Constants.DATETIME_FORMAT_TIME().format(allocation.stoptimestamp));
                                    Utils.Views.addBlock(getContext(), layoutAssignment, R.string.planning, Utils.join(" ", planningText, momentText));
                                } else {
                                    String momentText = Constants.DATETIME_FORMAT_DATE().format(allocation.timestamp);
                                    Utils.Views.addBlock(getContext(), layoutAssignment, R.string.planning, Utils.join(" ", planningText, momentText));
                                }
                            }
                        } else {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.planning, Translation.Translate(getContext(), R.string.free_task));
                        }
                        // Duration and priority are added in every allocation case, even when no
                        // appointment exists.
                        Utils.Views.addBlock(getContext(), layoutAssignment, R.string.duration, Duration.getDurationText(taskDetails.getDuration()));
                        Utils.Views.addBlock(getContext(), layoutAssignment, R.string.priority, mTask.getDetails().getPriority());
                        break;
                    case "region":
                        if(mTask.region != null) {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.region, mTask.region.name);
                        }
                        break;
                    case "extra":
                        if(detail.labelvalues != null) {
                            // first value opens a block, the rest are added to it
                            LabeledTextView labeledTextView = null;
                            // Each configured label-value pair is resolved from a task field using
                            // its date format. The first one opens a new block, and the rest are
                            // added as labeled values below it.
                            for(LabelValue labelValue : detail.labelvalues) {
                                String item = mTask.getFieldValue(labelValue.value, labelValue.dateformat);
                                if(labeledTextView == null) {
                                    labeledTextView = Utils.Views.addBlock(getContext(), layoutAssignment, Translation.Translate(labelValue.label), item);
                                }  else {
                                    Utils.Views.addLabeledValue(getContext(), layoutAssignment, Translation.Translate(labelValue.label), item);
                                }
                            }
                        }
                        break;
                    case "ledos":
                        List<Ledo> ledolist = mTask.ledolist;
                        if (ledolist != null) {
                            // Ledos are sorted in place by their natural order. Each ledo gets a
                            // block of location, component and defect, with missing parts passed
                            // as null.
                            Collections.sort(ledolist);
                            for (Ledo ledo : ledolist) {
                                Utils.Views.addBlock(getContext(), layoutAssignment, R.string.ledo,
                                        ledo.location != null ? ledo.location.toString() : null,
                                        ledo.component != null ? ledo.component.toString() : null,
                                        ledo.defect != null ? ledo.defect.toString() : null);
                            }
                        }
                        break;
                    case "cause":
                        // The cause appears only when set, as its external code and description.
                        if(taskDetails.cause != null) {
                            Utils.Views.addBlock(getContext(), layoutAssignment, R.string.cause, taskDetails.cause.externalcode, taskDetails.cause.description);
                        }
                        break;
                }
            }
        }
        // Runs on every rebuild so the extra-info rows match the new layout.
        updateDisclosure();
    }

    /**
     * Rebuilds the extra-info rows in the order of the settings' disclosure list. Each row gets
     * one of the disclose tags and the shared listener, which opens the matching fragment.
     */
    public void updateDisclosure() {
        List<Disclosure> disclosures = NemoApplication.getSettings().getTaskDetailDisclosures();
        ViewGroup layoutExtraInfo = mTaskDetails.findViewById(R.id.task_extrainfo);
        // Cleared first because this method runs again on each updateDetails call.
        layoutExtraInfo.removeAllViews();

        if(getContext() != null) {
            for(Disclosure detail : disclosures) {
                switch(detail.getName()) {
                    case "registrations":
                        if (mTask.getRegistrations() != null) {
                            View view = null;
                            // The row text is the current state's code description, followed by
                            // the reason description when the state has a reason.
                            if(mTask.currentState().getReason() != null) {
                                view = Utils.Views.addDiscloseValue(getActivity(), layoutExtraInfo, REGISTRATION_DISCLOSE, R.string.registrations, mTask.currentState().code.description + " " + mTask.currentState().getReason().getDescription() );
                            } else {
                                view = Utils.Views.addDiscloseValue(getActivity(), layoutExtraInfo, REGISTRATION_DISCLOSE, R.string.registrations, mTask.currentState().code.description );
                            }
                            if( view != null) {
                                view.setOnClickListener(discloseOnClick);
                            }
                        }
                        break;
                    case "related_tasks":
                        // The related-tasks row is offered only when MainActivity reports this
                        // fragment name exactly once on the back stack.
                        if(getActivity() != null && ((MainActivity) getActivity()).timesOnBackStack("HistoryDetailsFragment") == 1) {
                            View view = Utils.Views.addDiscloseValue(getContext(), layoutExtraInfo, RELATED_TASKS_DISCLOSE, R.string.related_tasks, " ");
                            if(view != null) {
                                view.setOnClickListener(discloseOnClick);
                            }
                        }
                        break;
                    case "print":
                        if(mTask.getRegistrations() != null) {
                            View view = Utils.Views.addDiscloseValue(getActivity(), layoutExtraInfo, PRINT_DISCLOSE, R.string.print, " ");
                            if (view != null) {
                                view.setOnClickListener(discloseOnClick);
                            }
                        }
                        break;
                    case "forms":
                        if(mTask.getRegistrations() != null) {
                            // At most one forms row is added. The inner break stops at the first
                            // registration that has forms, and the outer break then leaves the
                            // switch.
                            for(DASRegistration registration : mTask.getRegistrations()) {
                                if (!registration.getForms().isEmpty()) {
                                    View view = Utils.Views.addDiscloseValue(getActivity(), layoutExtraInfo, FORMANSWER_DISCLOSE, R.string.forms, Translation.Translate(getContext(), R.string.answered));
                                    view.setOnClickListener(discloseOnClick);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Adds a row for each document whose content type is application/pdf, ignoring case. Other
     * types and null types are skipped. Rows are appended without clearing, so this relies on
     * running against a fresh or empty document area.
     */
    private void updateDocuments(List<DmsDocument> documents) {
        ViewGroup layoutDocuments = mTaskDetails.findViewById(R.id.task_documents);

        if(documents != null) {
            for(DmsDocument doc : documents) {
                if(doc.getContentType() != null) {
                    if(doc.getContentType().equalsIgnoreCase("application/pdf")) {
                        // The document UUID as a string becomes the row tag. download parses it
                        // back with UUID.fromString.
                        View view = addPDFView(doc, layoutDocuments, doc.getId().toString());
                        if(view != null) {
                            view.setOnClickListener(discloseOnClick);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates one PDF row, labels it with the document's name and description, tags it with the
     * id and appends it. It returns null when the fragment is detached or no inflater exists, and
     * the caller then skips the listener.
     */
    private View addPDFView(DmsDocument document, ViewGroup container, String id) {
        View view = null;
        if(getActivity() != null) {
            LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                view = inflater.inflate(R.layout.pdfview, container, false);
                TextView textView = view.findViewById(R.id.pdftext);
                textView.setText(Utils.join(" ", document.getName(), document.getDescription()));
                view.setTag(id);
                container.addView(view);
            }
        }
        return view;
    }

    /**
     * Linear search of the fetched documents by UUID, returning null when nothing matches. It is
     * only reached from PDF rows, which exist only after mDocuments has been filled.
     */
    private DmsDocument getDocumentById(UUID documentId) {
        for(DmsDocument doc : mDocuments) {
            if(documentId.equals(doc.getId())) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Resolves the tapped id to its document and starts the file download, keeping the task so
     * onDestroy can cancel it. A failed download, or one that finishes after the fragment is
     * detached, does nothing.
     */
    private void download(String documentId) {
        DmsDocument doc = getDocumentById(UUID.fromString(documentId));
        if(doc != null) {
            if(getContext() != null) {
                mDownloadAsyncTask = DasRequest.downloadMDSFile(doc, getContext(), new DownloadCallback() {
                    @Override
                    public void onComplete(boolean result, Uri uri) {
                        if(result && getActivity() != null) {
                            // The downloaded URI is stored on the document before its viewing
                            // intent is requested.
                            doc.setLocation(uri);

                            try {
                                Intent intent = doc.getIntent(getActivity());

                                if (intent != null) {
                                    getActivity().startActivity(intent);
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Cancels both background tasks, interrupting them, so their callbacks do not keep working for
     * a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if(mRequestAsyncTask != null) {
            mRequestAsyncTask.cancel(true);
        }
        if(mDownloadAsyncTask != null) {
            mDownloadAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Stores the task as a Serializable under HISTORYTASK. A null task leaves the fragment without
     * arguments, so onCreateView returns an empty frame.
     */
    public static BaseFragment newInstance(DASTask task) {
        HistoryDetailsFragment fragment = new HistoryDetailsFragment();
        if(task != null) {
            Bundle extras = new Bundle();
            extras.putSerializable(HISTORYTASK, task);
            fragment.setArguments(extras);
        }
        return fragment;
    }
}
