/*
 * Shows a list of a task's history for a work order, project, customer, installation or address,
 * or a global week-by-week archive, and opens a detail or hour-editing screen when a row is
 * tapped. The arguments built by newInstance are read in onCreate and onCreateView. loadHistory
 * then turns the type and context into a server path, a query string or a JSON report query, and
 * passes them to historyRequest. For the two archive types the callback keeps the results in
 * memory and showHistoryTaskList sorts them for one week. For the other types the results go into
 * the local database, and showHistoryTaskList reads them back one page at a time on a background
 * thread. The arrow buttons, the sort toggle and the search filter all feed back into these
 * methods through the shared fields mStart, mStartDate, mEndDate, orderReversed and mFilter.
 */
package com.mivalin.nemofive.fragments;

import adapters.HistoryAdapter;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import businessobjects.Constants;
import businessobjects.DAS.DASTask;
import businessobjects.DAS.ProjectTask;
import businessobjects.DAS.VerifiedHours;
import businessobjects.MAS.Address;
import businessobjects.MAS.Installation;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.TaskBase;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.net.DasRequest;
import com.mivalin.nemofive.net.GetCallback;

import comparator.HistoryStatusComparator;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import views.StickyListHeadersListView;

public class HistoryTaskListFragment extends BaseFragment {

    /**
     * Created on the first historyRequest call and reused for every later request, so all requests
     * report into the same handlers; onDestroy sets it to null.
     */
    private GetCallback mCallback;

    /**
     * Holds the rows currently shown. For the archive types the request callback appends to it;
     * for the other types each database page read replaces the whole reference with a new list.
     */
    private List<DASTask> mHistorytasks = new ArrayList<>();
    /**
     * Static, so all instances share it. onCreateView overwrites it with the VERIFIEDHOURSDAY
     * argument, which is null when no list was passed. It is only handed on to
     * HourRegistrationEditFragment when a verified-hours row is tapped.
     */
    private static List<VerifiedHours> mVerifiedhoursdaylist = new ArrayList<VerifiedHours>();

    /**
     * Becomes true once the first request has completed or failed; orderListView waits for it
     * before re-reading the database.
     */
    private boolean mDataComplete = false;

    private static final String DASTYPE = "dastype";

    private TaskBase mTask;

    private ViewSwitcher mTaskSwitcher;

    private static final String TASK = "TASK";
    private static final String CUSTOMEREXTERNALCODE = "CUSTOMEREXTERNALCODE";
    private static final String CUSTOMERADDRESS = "CUSTOMERADDRESS";
    private static final String ACTIVETASKS = "ACTIVETASKS";
    private static final String STARTDATEFROMVERIFIEDHOURS = "STARTDATEFROMVERIFIEDHOURS";
    private static final String VERIFIEDHOURSDAY = "VERIFIEDHOURSDAY";

    private String mCustomerExternalcode;
    private Address mCustomerAddress;

    /**
     * Offset of the first row of the current database page. nextWeek and previousWeek move it by
     * one page size, and the page header is computed from it.
     */
    private int mStart;
    /**
     * For database types this is the full number of matching rows, not just the rows on the page;
     * for archive types it is the size of the list held in memory.
     */
    private int mTotal;

    private TextView mTextHeader;
    private String mDasType;
    /**
     * Last search text. setHistoryAdapter applies it to every new adapter, so a search survives
     * page changes, reloads and re-sorting.
     */
    private String mFilter;

    /**
     * Bounds of the week window for the archive types. For the verified-hours type the first load
     * sets mStartDate to Monday at midnight; for the plain archive every load sets it to mEndDate
     * minus seven days.
     */
    private Calendar mStartDate;
    private Calendar mEndDate;

    /**
     * Flipped by orderListView. It sets the SQL order used for database pages and whether the
     * in-memory archive list is reversed after sorting.
     */
    private boolean orderReversed = false;

    /**
     * Handle of the most recent request, kept so that onDestroy can cancel it.
     */
    private AsyncTask mRequestAsyncTask;

    /**
     * When true, the state filter sent to the server also asks for active tasks.
     */
    private boolean mActiveTasks;

    /**
     * Passed unchanged to HourRegistrationEditFragment when a verified-hours row is tapped.
     */
    Date mStartDateFromVerifiedHours;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the type is read here, so the New Relic interaction name is set before any view
        // exists; onCreateView reads the full set of arguments.
        if (getArguments() != null) {
            mDasType = getArguments().getString(DASTYPE);
            setInterActionName();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());

        // Reset before reading the bundle, so a fragment without arguments gets false instead of
        // an earlier value.
        mActiveTasks = false;
        if (getArguments() != null) {
            mTask = (TaskBase) getArguments().getSerializable(TASK);
            mDasType = getArguments().getString(DASTYPE);
            mActiveTasks = getArguments().getBoolean(ACTIVETASKS);
            mCustomerExternalcode = getArguments().getString(CUSTOMEREXTERNALCODE);
            mCustomerAddress = (Address) getArguments().getSerializable(CUSTOMERADDRESS);
            mStartDateFromVerifiedHours = (Date) getArguments().getSerializable(STARTDATEFROMVERIFIEDHOURS);
            // Unchecked cast; the result is null when the argument was never put into the bundle.
            mVerifiedhoursdaylist = (List<VerifiedHours>) getArguments().getSerializable(VERIFIEDHOURSDAY);
        }

        // The switcher's child 0 holds the list and child 1 is shown while loading, as setLoading
        // switches between them.
        mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.tasklist, root, false);
        root.addView(mTaskSwitcher);

        StickyListHeadersListView taskList = mTaskSwitcher.findViewById(R.id.listview_task);
        taskList.setOnItemClickListener(taskSelected);
        taskList.setVerticalScrollBarEnabled(false);
        taskList.setHorizontalScrollBarEnabled(false);
        // The same two buttons step by week for the archive types and by page for the
        // database-backed types.
        mTaskSwitcher.findViewById(R.id.weeknext).setOnClickListener(onclick);
        mTaskSwitcher.findViewById(R.id.weekbefore).setOnClickListener(onclick);
        mTextHeader = mTaskSwitcher.findViewById(R.id.week);

        // The verified-hours window is fixed to the current week, so both arrows are hidden. Any
        // typed list hides the finish-all button; it shows only when no type was given.
        if (mDasType != null) {
            if (mDasType.equalsIgnoreCase("archiveverifiedhours")) {
                mTaskSwitcher.findViewById(R.id.weeknext).setVisibility(View.INVISIBLE);
                mTaskSwitcher.findViewById(R.id.weekbefore).setVisibility(View.INVISIBLE);
            }
            mTaskSwitcher.findViewById(R.id.finish_all_button).setVisibility(View.GONE);
        } else {
            mTaskSwitcher.findViewById(R.id.finish_all_button).setVisibility(View.VISIBLE);
        }

        // When the fragment comes back from the back stack, mHistorytasks still holds data, so
        // page 0 is shown again without a new request. An empty list starts a load of the current
        // week, because a null end means "this week".
        if (mHistorytasks.isEmpty()) {
            loadHistory(null);
        } else {
            showHistoryTaskList(0);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The views are set to null so that late callbacks and the background reader see null and
        // skip their UI updates.
        mTaskSwitcher = null;
        mTextHeader = null;
    }

    /**
     * Switches the mDasType in order to set the correct interaction name for NewRelic.
     */
    private void setInterActionName() {
        switch (mDasType) {
            case "project":
                NewRelic.setInteractionName("HistoryTaskListProject");
                break;
            case "customer":
                NewRelic.setInteractionName("HistoryTaskListCustomer");
                break;
            case "installation":
                NewRelic.setInteractionName("HistoryTaskListInstallation");
                break;
            case "address":
                NewRelic.setInteractionName("HistoryTaskListAddress");
                break;
            case "workorder":
                NewRelic.setInteractionName("HistoryTaskListWorkorder");
                break;
            // The default covers "archive", "archiveverifiedhours" and any other type string.
            default:
                NewRelic.setInteractionName("HistoryTaskListArchive");
        }
    }

    // Loads and shows all the done tasks, also contains filter for certain status
    private void loadHistory(Calendar end) {
        // end is the end of the week to load, or null for the current week. path starts as the
        // report endpoint. Most types replace it with "" or with an identifier path; only the
        // address type and an installation with a resolved parent keep it.
        JSONObject reportquery = null;
        String path = "nemo_installation_history";
        String identifier = "";
        String identcode = null;
        ArrayList<String> querystring = new ArrayList<>();

        // Nothing is requested, and the loading view is not shown, unless there is a task, a
        // customer code or one of the two archive types.
        if (mTask != null || mDasType.equals("archive") || mDasType.equals("archiveverifiedhours") || mCustomerExternalcode != null) {
            mHistorytasks.clear();

            mTotal = 0;

            // Getting the local cached verified hours
            if (mDasType != null) {
                if (mDasType.equalsIgnoreCase("archiveverifiedhours")) {
                    Cursor tasks = NemoApplication.dbHelper.fetchTasksByClass(new String[]{"_id", "workorderid", "taskid",
                            "latitude", "longitude", "state", "statetimestamp", "projectnumber",
                            "projectpart", "allocations", "unapproved", "object", "taskclass"
                    }, "Timesheet");
                    if (tasks != null) {
                        try {
                            // Provisional; showHistoryTaskList recomputes mTotal from the list
                            // size before it is displayed.
                            mTotal = tasks.getCount();
                            if (tasks.moveToFirst()) {
                                while (tasks.isAfterLast() == false) {
                                    mHistorytasks.add(DASTask.DasFromMasTimesheet(Task.getInstance(tasks)));
                                    tasks.moveToNext();
                                }
                            }
                        } finally {
                            // The finally block closes the cursor even if converting a row throws.
                            tasks.close();
                        }
                    }
                }
            }

            setLoading(true);
            // mStartDate is created only on the first load and kept by later loads. For verified
            // hours, that first load also fixes the end to seven days after the start, for example
            // Monday 00:00:00 to the next Monday 00:00:00.
            if (mStartDate == null) {
                if (mDasType.equalsIgnoreCase("archiveverifiedhours")) {
                    mStartDate = Calendar.getInstance(TimeZone.getDefault());
                    mStartDate.setFirstDayOfWeek(Calendar.MONDAY);
                    mStartDate.set(Calendar.HOUR_OF_DAY, 0);
                    mStartDate.set(Calendar.MINUTE, 0);
                    mStartDate.set(Calendar.SECOND, 0);

                    // The offset is in hours: the gap in days from today back to the first day of
                    // the week, times 24. On a Wednesday (DAY_OF_WEEK 4, Monday 2) it is -((4 - 2 +
                    // 7) % 7) * 24 = -48, which lands on Monday 00:00:00.
                    int offset = -((mStartDate.get(Calendar.DAY_OF_WEEK) - mStartDate.getFirstDayOfWeek() + 7) % 7) * 24;
                    mStartDate.add(Calendar.HOUR_OF_DAY, offset);
                    // A separate Calendar is used so that adding seven days does not move
                    // mStartDate itself.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(mStartDate.getTime());
                    cal.add(Calendar.DAY_OF_MONTH, 7);
                    end = cal;
                } else {
                    mStartDate = Calendar.getInstance();
                }
            }
            // Without an explicit end, the end is next Monday at midnight: today at 00:00:00,
            // moved back to this week's Monday, plus seven days. On Wednesday the 10th this gives
            // Monday the 15th. Milliseconds are left as they were.
            if (end == null) {
                mEndDate = Calendar.getInstance();
                midnight(mEndDate);
                mEndDate.setFirstDayOfWeek(Calendar.MONDAY);
                mEndDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                mEndDate.add(Calendar.DAY_OF_MONTH, 7);
            } else {
                mEndDate = end;
            }

            // Each case chooses one of three request forms: an identifier path, a JSON report
            // query, or a date window on the empty path.
            switch (mDasType) {
                case "workorder":
                    identifier = "/workorder/";
                    path = "";
                    // The work order and project cases read mTask directly, so they need a task
                    // argument.
                    identcode = mTask.workorderid;
                    break;
                case "project":
                    identifier = "/";
                    path = "";
                    identcode = mTask.getProjectNumber();
                    break;
                case "customer":
                    identifier = "/customer/";
                    path = "";
                    if (mTask != null)
                        identcode = mTask.getCustomerExternalCode();
                    else
                        identcode = mCustomerExternalcode;
                    break;
                case "installation":
                    // The installation case asks for the whole installation tree. It first looks
                    // for the task's installation among the child installations and takes that
                    // child's parent. If the installation is not a child, it checks whether it is
                    // a parent itself, and then uses its own code as the parent.
                    identifier = "/installation/";
                    if (mTask != null) {
                        if (mTask.getCustomerDetails() != null) {
                            List<Installation> instls = mTask.getCustomerDetails().getChildInstallations();
                            if (instls != null) {
                                String parent = null;
                                for (Installation in : instls) {
                                    if (in.externalcode != null && in.externalcode.equalsIgnoreCase(mTask.getInstallationExternalCode())) {
                                        parent = in.parent;
                                        break;
                                    }
                                }

                                if (parent == null) {
                                    List<Installation> parentlist = mTask.getCustomerDetails().getParentInstallations();
                                    for (Installation in : parentlist) {
                                        if (in.externalcode != null && in.externalcode.equalsIgnoreCase(mTask.getInstallationExternalCode())) {
                                            parent = in.externalcode;
                                            break;
                                        }
                                    }
                                }
                                if (parent != null) {

                                    // Resulting shape:
                                    // {"task":{"query":{"details.customer.details.externalcode":…,"isdeleted":false,"$or":[{"details.installation.externalcode":parent},{…child…}]}}}.
                                    // identcode stays null, so the query goes out as a report
                                    // request on the original path.
                                    reportquery = new JSONObject();
                                    JSONObject temppara = new JSONObject();
                                    JSONObject tempfields = new JSONObject();
                                    JSONArray orarray = new JSONArray();
                                    List<Installation> childinst = mTask.getCustomerDetails().getChildInstallations(parent);
                                    try {
                                        if (mTask.getCustomerDetails().externalcode != null)
                                            tempfields.put("details.customer.details.externalcode", mTask.getCustomerDetails().externalcode);
                                        tempfields.put("isdeleted", false);
                                        JSONObject orclause = new JSONObject();
                                        orclause.put("details.installation.externalcode", parent);
                                        orarray.put(orclause);
                                        // Children without an external code are skipped, so the
                                        // $or list always holds the parent plus only the coded
                                        // children.
                                        for (Installation child : childinst) {
                                            if (child.externalcode != null) {
                                                orclause = new JSONObject();
                                                orclause.put("details.installation.externalcode", child.externalcode);
                                                orarray.put(orclause);
                                            }
                                        }
                                        tempfields.put("$or", orarray);
                                        temppara.put("query", tempfields);
                                        reportquery.put("task", temppara);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // When no parent was resolved, or there were no customer details, the code
                    // falls back to the plain "/installation/<code>" path.
                    if (reportquery == null) {
                        identcode = mTask.getInstallationExternalCode();
                        identifier = "/installation/";
                        path = "";
                    }
                    break;
                case "address":
                    Address address = null;
                    // The task's address takes precedence over the address passed as an argument.
                    if (mTask != null && mTask.getCustomerAddress() != null)
                        address = mTask.getCustomerAddress();
                    else
                        address = mCustomerAddress;
                    // With no address, reportquery and identcode both stay null, so a plain get is
                    // sent on the report path.
                    if (address != null) {
                        try {
                            reportquery = new JSONObject();
                            JSONObject tempquery = new JSONObject();
                            tempquery.put("query", address.getMongoQuery());
                            reportquery.put("task", tempquery);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "archiveverifiedhours":
                    path = "";
                    // The verified-hours window uses the Monday-to-Monday dates fixed above,
                    // formatted in UTC.
                    querystring.add("startdate=" + Constants.DATE_XML_UTC().format(mStartDate.getTime()));
                    querystring.add("enddate=" + Constants.DATE_XML_UTC().format(mEndDate.getTime()));
                    break;
                case "archive":
                default: {
                    path = "";
                    // The start is always recomputed as the end minus seven days, so the window
                    // follows mEndDate as nextWeek and previousWeek shift it.
                    mStartDate.setTime(mEndDate.getTime());
                    mStartDate.add(Calendar.DAY_OF_MONTH, -7);
                    querystring.add("startdate=" + Constants.DATE_XML_UTC().format(mStartDate.getTime()));
                    querystring.add("enddate=" + Constants.DATE_XML_UTC().format(mEndDate.getTime()));
                    break;
                }

            }
            // Only the identifier cases set identcode. URL-encoding keeps characters such as
            // slashes or spaces in a code from changing the path. If encoding fails, the raw code
            // is used and a warning is logged.
            if (identcode != null) {
                try {
                    identcode = URLEncoder.encode(identcode, "utf-8");
                } catch (Exception e) {
                    LogInstrumentation.w("TaskHistory", "URL encoding failed: " + e.getMessage());
                }
                path = identifier + identcode;
            }

            // Every type except verified hours filters by task state; mActiveTasks adds active
            // tasks to the list of states.
            if (!mDasType.equals("archiveverifiedhours")) {
                if (mActiveTasks)
                    querystring.add("state=activetasks,unverifiedtasks,verifiedtasks,refusedtasks,authorizedtasks,exportedtasks");
                else
                    querystring.add("state=unverifiedtasks,verifiedtasks,refusedtasks,authorizedtasks,exportedtasks");
            }

            historyRequest(reportquery, identcode, path, querystring);
        }
    }

    /**
     * Sends the request built by loadHistory. The branch taken depends on which of identcode and
     * reportquery are set.
     */
    private void historyRequest(JSONObject reportquery, String identcode, String path, ArrayList<String> querystring) {
        if (mCallback == null) {
            mCallback = new GetCallback() {
                @Override
                public <T extends MAS.IMASObject> void onDataReceived(List<T> list) {
                    if (list != null) {
                        // The non-short-circuit | gives the same result as || here, because both
                        // sides are plain equals checks.
                        if (mDasType.equals("archive") | mDasType.equals("archiveverifiedhours"))
                            for (T task : list)
                                mHistorytasks.add((DASTask) task);
                        else {
                            // The other types store the received objects in the local database.
                            // They are displayed later by reading the database back in
                            // showHistoryTaskList, not from this list.
                            NemoApplication.dbHelper.replaceObjects(list);
                        }
                    }
                }

                @Override
                public void onDataComplete(String lastModified) {
                    // Success and error both end the loading state and show page 0. After an
                    // error, the list shows whatever was collected or cached before it.
                    showHistoryTaskList(0);
                    mDataComplete = true;
                }

                @Override
                public void onError(MASErrorType error) {
                    showHistoryTaskList(0);
                    mDataComplete = true;
                }
            };
        }

        // identcode set: a path request for ProjectTask objects. Otherwise, a report query if one
        // was built, else a plain DASTask request on the current path.
        if (identcode != null) {
            mRequestAsyncTask = DasRequest.get(ProjectTask.class, path, querystring, mCallback, null, 0);
        } else {
            if (reportquery != null) {
                // The report query is sent as a JSON string.
                mRequestAsyncTask = DasRequest.getReportObjects(DASTask.class, path, querystring, reportquery instanceof JSONObject ? JSONObjectInstrumentation.toString(reportquery) : reportquery.toString(), mCallback);
            } else
                mRequestAsyncTask = DasRequest.get(DASTask.class, path, querystring, mCallback, null, 0);
        }
    }

    // Shows the list of taks wit the incomming data
    private void showHistoryTaskList(int start) {
        // mStart is stored before the view check, so the requested offset is kept even when there
        // is no view to draw into.
        mStart = start;
        if (mTaskSwitcher == null || mTextHeader == null || getContext() == null) {
            return;
        }
        // Database-backed types read one page off the UI thread and post the result back to it.
        if (!mDasType.equals("archive") && !mDasType.equals("archiveverifiedhours")) {
            new Thread(() -> {
                // rows is the page size from the settings, and mStart is the offset into the
                // sorted result. For example, rows 20 and mStart 40 read rows 41 to 60.
                int rows = NemoApplication.getSettings().taskHistoryLimit();
                String order = "statetimestamp" + (orderReversed ? " ASC" : " DESC");
                switch (mDasType) {
                    case "workorder":
                        if (mTask != null) {
                            mHistorytasks = NemoApplication.dbHelper.getObjects(DASTask.class, "workorderid = ?", new String[]{mTask.workorderid}, mStart, rows, order);
                            mTotal = NemoApplication.dbHelper.countAllObjects(DASTask.class, "workorderid = ?", new String[]{mTask.workorderid});
                        } else {
                            mHistorytasks.clear();
                            mTotal = 0;
                        }
                        break;
                    case "project":
                        if (mTask != null) {
                            mHistorytasks = NemoApplication.dbHelper.getObjects(DASTask.class, "project = ?", new String[]{mTask.getProjectNumber()}, mStart, rows, order);
                            mTotal = NemoApplication.dbHelper.countAllObjects(DASTask.class, "project = ?", new String[]{mTask.getProjectNumber()});
                        } else {
                            mHistorytasks.clear();
                            mTotal = 0;
                        }
                        break;
                    case "customer":
                        // The customer case needs no task guard: it falls back to the customer
                        // code passed as an argument.
                        mHistorytasks = NemoApplication.dbHelper.getObjects(DASTask.class, "customer = ?", new String[]{mTask != null ? mTask.getCustomerExternalCode() : mCustomerExternalcode}, mStart, rows, order);
                        mTotal = NemoApplication.dbHelper.countAllObjects(DASTask.class, "customer = ?", new String[]{mTask != null ? mTask.getCustomerExternalCode() : mCustomerExternalcode});
                        break;
                    case "installation":
                        if (mTask != null) {
                            // If the installation has a parent, the parent's code is used,
                            // matching the tree-wide request in loadHistory.
                            String icode = mTask.getInstallationExternalCode();
                            if (mTask.getInstallationExternalCode() != null && mTask.getCustomerDetails() != null) {
                                Installation in = mTask.getCustomerDetails().getInstallationByExternalCode(mTask.getInstallationExternalCode());
                                if (in != null && in.parent != null) {
                                    icode = in.parent;
                                }
                            }
                            mHistorytasks = NemoApplication.dbHelper.getObjects(DASTask.class, "installation = ?", new String[]{icode}, mStart, rows, order);
                            mTotal = NemoApplication.dbHelper.countAllObjects(DASTask.class, "installation = ?", new String[]{icode});
                        } else {
                            mHistorytasks.clear();
                            mTotal = 0;
                        }
                        break;
                    case "address":
                        if (mTask != null) {
                            // The address key comes from the task if there is one, otherwise from
                            // the address argument. When neither gives a key, the list is emptied.
                            String addrHist = mTask.getAddressForHistory();
                            if (addrHist != null) {
                                mHistorytasks = NemoApplication.dbHelper.getObjects(DASTask.class, "address = ?", new String[]{addrHist}, mStart, rows, order);
                                mTotal = NemoApplication.dbHelper.countAllObjects(DASTask.class, "address = ?", new String[]{addrHist});
                            } else {
                                mHistorytasks.clear();
                                mTotal = 0;
                            }
                        } else if (mCustomerAddress != null) {
                            if (mCustomerAddress.getAddressForHistory() != null) {
                                mHistorytasks = NemoApplication.dbHelper.getObjects(DASTask.class, "address = ?", new String[]{mCustomerAddress.getAddressForHistory()}, mStart, rows, order);
                                mTotal = NemoApplication.dbHelper.countAllObjects(DASTask.class, "address = ?", new String[]{mCustomerAddress.getAddressForHistory()});
                            } else {
                                mHistorytasks.clear();
                                mTotal = 0;
                            }
                        } else {
                            mHistorytasks.clear();
                            mTotal = 0;
                        }
                }
                // getActivity is null once the fragment is detached, and then the page is not
                // drawn.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // Worked example: mTotal 45 and rows 20 give 3 pages; mStart 20 gives page
                        // 2. Since 2 × 20 = 40 < 45, "next" stays visible, and "before" is visible
                        // because mStart is not 0.
                        int pages = (int) Math.ceil((double) mTotal / rows);
                        int currentPage = mStart / rows + 1;
                        if (mTextHeader != null &&  mTaskSwitcher != null) {
                            mTextHeader.setText(Utils.join(" ", Translation.Translate(getActivity(), R.string.page), Utils.join("/", Integer.toString(currentPage), Integer.toString(pages))));

                            // This also hides "next" when nothing matched, since any page times
                            // rows is at least a total of 0.
                            if (currentPage * rows >= mTotal) {
                                mTaskSwitcher.findViewById(R.id.weeknext).setVisibility(View.INVISIBLE);
                            } else {
                                mTaskSwitcher.findViewById(R.id.weeknext).setVisibility(View.VISIBLE);
                            }
                            if (mStart == 0) {
                                mTaskSwitcher.findViewById(R.id.weekbefore).setVisibility(View.INVISIBLE);
                            } else {
                                mTaskSwitcher.findViewById(R.id.weekbefore).setVisibility(View.VISIBLE);
                            }
                            setHistoryAdapter(mHistorytasks);
                            setLoading(false);
                        }
                    });
                }
            }).start();
        } else {
            // Archive types have their whole week in memory, so no paging or background thread is
            // used; they are sorted by status and drawn at once.
            mTotal = mHistorytasks.size();
            Collections.sort(mHistorytasks, new HistoryStatusComparator());
            if (orderReversed) { // If the order is reverted we need to reverse the list
                Collections.reverse(mHistorytasks);
            }
            Calendar end = Calendar.getInstance();// Let's make calender and set time for end
            end.setTime(mEndDate.getTime());
            end.add(Calendar.DATE, -1);
            // The header shows the week number of mStartDate, the first day of the window.
            mTextHeader.setText(Utils.join(" ", Translation.Translate(getContext(), R.string.week), mStartDate.get(Calendar.WEEK_OF_YEAR)));

            // compareTo compares instants, so the UTC zone does not change the result. "next" is
            // hidden once the window's end is later than now, so the user cannot page into the
            // future. The verified-hours type keeps the arrow hidden as set in onCreateView.
            if (mEndDate.compareTo((Calendar.getInstance(TimeZone.getTimeZone("UTC")))) > 0)
                mTaskSwitcher.findViewById(R.id.weeknext).setVisibility(View.INVISIBLE);
            else if (!mDasType.equals("archiveverifiedhours"))
                mTaskSwitcher.findViewById(R.id.weeknext).setVisibility(View.VISIBLE);

            setHistoryAdapter(mHistorytasks);
            setLoading(false);
        }
    }

    private void setHistoryAdapter(List<DASTask> tasks) {

        StickyListHeadersListView taskList = null;

        // The switcher is null after onDestroyView, and then nothing is drawn.
        if (mTaskSwitcher != null) {
            taskList = mTaskSwitcher.findViewById(R.id.listview_task);
        }

        // A new adapter is built on every call, and the saved search text is applied to it, so a
        // search survives every reload.
        if (taskList != null && tasks != null && getContext() != null) {
            HistoryAdapter adapter = new HistoryAdapter(getContext(), tasks);
            taskList.setAdapter(adapter);
            adapter.getFilter().filter(mFilter);
        }
    }

    // Selects a task to show the details
    private final AdapterView.OnItemClickListener taskSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Marks the tapped row as selected in the list.
            view.setSelected(true);
            // Show the task details
            DASTask clickedtask = (DASTask) parent.getItemAtPosition(position);
            // Verified-hours rows open the hour editor, together with the week start and day list
            // passed in the arguments; all other rows open the read-only history details.
            if (mDasType != null && mDasType.equalsIgnoreCase("archiveverifiedhours")) {
                ((MainActivity) getActivity()).showFragment(HourRegistrationEditFragment.newInstance(clickedtask.taskid, null,
                        clickedtask.workorderid, clickedtask, mStartDateFromVerifiedHours, mVerifiedhoursdaylist, false));
            } else {
                ((MainActivity) getActivity()).showFragment(HistoryDetailsFragment.newInstance(clickedtask));
            }
        }
    };

    // Reverses the order of the listview, used when sorting
    public void orderListView() {
        // The flag is flipped first, so both branches below, and every later load, use the new
        // order.
        orderReversed = !orderReversed;
        // Archive types reverse the current adapter's items in place and rebuild the adapter. The
        // rebuild also applies the search filter again.
        if (mDasType.equals("archive") | mDasType.equals("archiveverifiedhours")) {
            StickyListHeadersListView taskList = null;
            HistoryAdapter adapter = null;
            if (mTaskSwitcher != null) {
                taskList = mTaskSwitcher.findViewById(R.id.listview_task);
            }
            if (taskList != null) {
                adapter = (HistoryAdapter) taskList.getAdapter();
            }

            if (adapter != null) {
                List<DASTask> list = adapter.getItems();
                Collections.reverse(list);
                setHistoryAdapter(list);
            }
        } else {
            // Database types read the current page again with the flipped SQL order, but only
            // after the first request has finished.
            if (mDataComplete)
                showHistoryTaskList(mStart);
        }
    }

    // Search for filter items
    public void filterListView(String search) {
        // The search text is stored only while the view exists; a search made without a view is
        // dropped.
        if (mTaskSwitcher != null) {
            @SuppressWarnings("unchecked")
            StickyListHeadersListView taskList = mTaskSwitcher.findViewById(R.id.listview_task);
            mFilter = search;
            // Filtering happens inside the adapter. A later setHistoryAdapter call applies mFilter
            // again.
            ArrayAdapter<DASTask> adapter = (ArrayAdapter<DASTask>) taskList.getAdapter();
            if (adapter != null) {
                adapter.getFilter().filter(search);
            }
        }
    }

    // Sets the time to midnight
    private void midnight(Calendar cal) {
        // Only hours, minutes and seconds are set to zero; the date and the milliseconds are
        // unchanged.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
    }

    // Shows the next week
    private void nextWeek() {
        // The plain archive moves its week window by seven days and asks the server again. Other
        // types step forward one page of the local database. The verified-hours arrows are hidden,
        // so that type does not reach here.
        if (mDasType.equals("archive")) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(mEndDate.getTime());
            cal.add(Calendar.DAY_OF_MONTH, 7);
            // loadHistory clears the list and turns the new end into mEndDate, then sets
            // mStartDate to seven days earlier.
            loadHistory(cal);
        } else {
            setLoading(true);
            int rows = NemoApplication.getSettings().taskHistoryLimit();
            // The previous button is hidden at offset 0, and next is hidden on the last page, so
            // the offset stays between 0 and the total.
            showHistoryTaskList(mStart + rows);
        }
    }

    // Shows the previous week
    private void previousWeek() {
        if (mDasType.equals("archive")) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(mEndDate.getTime());
            cal.add(Calendar.DAY_OF_MONTH, -7);
            loadHistory(cal);
        } else {
            setLoading(true);
            int rows = NemoApplication.getSettings().taskHistoryLimit();
            showHistoryTaskList(mStart - rows);
        }
    }

    // Show progessbar when loading data into listviews
    private void setLoading(boolean isloading) {
        // The child-index checks make repeated calls with the same value harmless.
        if (mTaskSwitcher != null) {
            if (isloading) {
                if (mTaskSwitcher.getDisplayedChild() == 0)
                    mTaskSwitcher.showNext();
            } else {
                if (mTaskSwitcher.getDisplayedChild() == 1)
                    mTaskSwitcher.showPrevious();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The callback is set to null and the running request is asked to stop, which may
        // interrupt it.
        mCallback = null;
        if (mRequestAsyncTask != null) {
            mRequestAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    // Listener for the next week/previous week buttons
    private final View.OnClickListener onclick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The weekbefore case falls through into default, which only breaks, so it has no
            // extra effect.
            switch (view.getId()) {
                case R.id.weeknext:
                    nextWeek();
                    break;
                case R.id.weekbefore:
                    previousWeek();
                default:
                    break;
            }
        }
    };

    // Creates a new instance of this fragment
    public static BaseFragment newInstance(TaskBase task, String dastype, boolean activeTasks) {
        // Task-based history: the type is stored as given, because a task is present.
        return newInstance(task, null, null, dastype, activeTasks, null, null);
    }

    public static BaseFragment newInstance(String customerExternalcode, Address customerAddress, String dastype, boolean activeTasks) {
        // Customer-based history: with a non-null code the type is kept as given.
        return newInstance(null, customerExternalcode, customerAddress, dastype, activeTasks, null, null);
    }

    public static BaseFragment newInstance(String dastype, boolean activeTasks) {
        // Type only: this goes through the customer overload with nulls, so any type other than
        // "archiveverifiedhours" becomes "archive".
        return newInstance(null, null, dastype, activeTasks);
    }

    public static BaseFragment newInstance(TaskBase task, String customerExternalcode, Address customerAddress, String dastype, boolean activeTasks, Date start,
                                           List<VerifiedHours> verifiedhoursdaylist) {
        HistoryTaskListFragment fragment = new HistoryTaskListFragment();

        Bundle args = new Bundle();

        args.putBoolean(ACTIVETASKS, activeTasks);

        // With a task or customer code, all context arguments and the given type are stored.
        // Without them, only "archiveverifiedhours" is kept, and every other type is stored as
        // "archive".
        if (task != null | customerExternalcode != null) {
            args.putSerializable(TASK, task);
            args.putString(CUSTOMEREXTERNALCODE, customerExternalcode);
            args.putSerializable(CUSTOMERADDRESS, customerAddress);
            args.putString(DASTYPE, dastype);
        } else if (dastype.equalsIgnoreCase("archiveverifiedhours")) {
            args.putString(DASTYPE, dastype);
        } else {
            args.putString(DASTYPE, "archive");
        }

        // The start date and the day list are put into the bundle only when present, so
        // onCreateView reads null for missing ones.
        if (start != null) {
            args.putSerializable(STARTDATEFROMVERIFIEDHOURS, start);
        }

        if (verifiedhoursdaylist != null) {
            // The cast requires the list's runtime class to implement Serializable; otherwise it
            // throws ClassCastException.
            args.putSerializable(VERIFIEDHOURSDAY, (Serializable) verifiedhoursdaylist);
        }

        fragment.setArguments(args);
        return fragment;
    }
}
