/*
 * Shows a list of free tasks fetched from the server and reloads it when the location arrives or
 * when typing in the filter pauses. loadMarlinTasks builds the query from the settings, cancels
 * running requests, switches to the progress view and starts the task request. Its callback
 * collects results into mTasks and on completion either shows them directly or, when the
 * availability setting is on, passes them to filterAvailabilities. That step merges tasks that
 * share work order, duration and start date, then getAvailability checks each remaining task in
 * turn, drops those with no availability, and sorts and shows the rest.
 */
package com.mivalin.nemofive.fragments;

import adapters.MarlinTaskAdapter;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import businessobjects.Constants;
import businessobjects.GetLocationListener;
import businessobjects.MDS.Translation;
import businessobjects.Marlin.Marlin;
import businessobjects.Marlin.MarlinAvailability;
import businessobjects.Marlin.MarlinTask;
import businessobjects.Marlin.MinimalMarlinTask;
import businessobjects.Time;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.net.GetMarlinCallback;
import com.mivalin.nemofive.net.MarlinRequest;

import comparator.MarlinStartDateComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import views.ClearEditText;

public class FreeTaskListFragment extends BaseFragment {

    /**
     * Switches between the task list and the sync status view; callers check whether
     * R.id.sync_status is current before showNext or showPrevious so a repeated call cannot flip
     * to the wrong child.
     */
    private ViewSwitcher mTaskSwitchView;
    private TextView mProgressText;

    /**
     * Raw results of the current load, cleared at the start of every load and in onDestroyView.
     */
    private final List<MarlinTask> mTasks = new ArrayList<>();
    /**
     * Merged tasks used by the availability pass; entries with no availability are removed as
     * checks finish, and after sorting this list backs the adapter.
     */
    private final List<MarlinTask> mFilteredTasks = new ArrayList<>();
    /**
     * Availabilities of the one task whose request is running; cleared before each request.
     */
    private final List<MarlinAvailability> mListAvailability = new ArrayList<>();

    /**
     * Kept so a new load or onDestroy can cancel the request still in flight.
     */
    private AsyncTask mFreeTaskRequestAsyncTask;
    private AsyncTask mAvailRequestAsyncTask;

    /**
     * Created on first use and then reused for every later request of the same kind.
     */
    private GetMarlinCallback mFreeTaskCallback;
    private GetMarlinCallback mAvailCallback;

    /**
     * Debounce timer for the filter box; a new one is made after each edit.
     */
    private Timer mTimer;

    private MarlinTaskAdapter mAdapter;

    /**
     * Last known location; stays null when the lookup fails, and filter reloads pass it on as it
     * is.
     */
    private Location mLocation;

    private final TextWatcher filterChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Cancelling on every keystroke drops the reload scheduled by the previous edit, so
            // only the last edit's reload survives.
            if (mTimer != null) {
                mTimer.cancel();
            }
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // A cancelled java.util.Timer cannot schedule again, so a fresh Timer is needed each
            // time.
            mTimer = new Timer();

            // Debounce: reload only after typing pauses
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the timer's background thread, so the reload is posted
                    // to the UI thread because it touches views; typing "a" then "b" quickly gives
                    // a single reload with "ab" 600 ms after the last key.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() ->
                                loadMarlinTasks(mLocation, s.toString()));
                    }
                }
            }, 600);
        }
    };

    /**
     * Opens the details screen for the tapped row; the null checks skip rows without an item and a
     * detached fragment.
     */
    private final AdapterView.OnItemClickListener TaskSelected = (adapterView, view, i, l) -> {
        view.setSelected(true);

        final MarlinTask task = (MarlinTask) adapterView.getItemAtPosition(i);

        if (task != null && getActivity() != null) {
            ((MainActivity) getActivity())
                    .showFragment(MarlinTaskDetailsFragment.newInstance(task));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("FreeTaskListFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.free_tasks);

        final View view = inflater.inflate(R.layout.freetaskview, container, false);

        mTaskSwitchView = view.findViewById(R.id.taskswitchview);
        mProgressText = mTaskSwitchView.findViewById(R.id.progressText);

        // The first load waits for the location lookup; on failure it loads without a location,
        // and with no activity nothing is loaded here.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getLastLocation(new GetLocationListener() {
                @Override
                public void onSuccess(Location location) {
                    mLocation = location;
                    loadMarlinTasks(location, null);
                }

                @Override
                public void onFailure() {
                    loadMarlinTasks(null, null);
                }
            });
        }

        ListView listView = mTaskSwitchView.findViewById(R.id.listview_task);

        listView.setOnItemClickListener(TaskSelected);

        ((ClearEditText) view.findViewById(R.id.edittext_filter)).addTextChangedListener(filterChange);

        return view;
    }

    @Override
    public void onDestroy() {
        // Clears the callbacks and cancels both requests and any pending debounce reload before
        // the fragment goes away.
        mFreeTaskCallback = null;
        mAvailCallback = null;

        if (mFreeTaskRequestAsyncTask != null) {
            mFreeTaskRequestAsyncTask.cancel(true);
        }

        if (mAvailRequestAsyncTask != null) {
            mAvailRequestAsyncTask.cancel(true);
        }

        if (mTimer != null) {
            mTimer.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter and empties the raw list along with the view.
        if (mTaskSwitchView != null) {
            ListView list = mTaskSwitchView.findViewById(R.id.listview_task);
            list.setAdapter(null);
        }

        mTasks.clear();

        super.onDestroyView();
    }

    /**
     * The location is sent only when the availability setting is off; filter may be null on the
     * first load. Each parameter is appended after the fixed query, so ["a=1","b=2"] gives
     * "...limit=100&a=1&b=2".
     */
    private void loadMarlinTasks(Location location, String filter) {

        final ArrayList<String> params = NemoApplication.getSettings().marlinFreeTasks()
                .createParameters(NemoApplication.getSettings().freeTaskAvailability()
                        ? null : location, filter);

        final StringBuilder paramString = new StringBuilder();

        // Earlier requests are cancelled before mTasks is cleared below, so a reload starts from
        // an empty list.
        if (mFreeTaskRequestAsyncTask != null) {
            mFreeTaskRequestAsyncTask.cancel(true);
        }

        if (mAvailRequestAsyncTask != null) {
            mAvailRequestAsyncTask.cancel(true);
        }

        for (final String param : params) {
            paramString.append("&").append(param);
        }

        String address = "/marlin/marlin.mobile/%s/freetasks?start=0&limit=100" +
                paramString.toString();

        // Shows the progress view only if it is not already current.
        if (mTaskSwitchView.getCurrentView().getId() != R.id.sync_status) {
            mTaskSwitchView.showNext();
        }

        mProgressText.setText(Translation.Translate(mProgressText.getContext(), R.string.sync_task));

        ListView list = mTaskSwitchView.findViewById(R.id.listview_task);
        list.setAdapter(null);
        mTasks.clear();

        if (mFreeTaskCallback == null) {
            mFreeTaskCallback = new GetMarlinCallback() {
                @Override
                public <T extends Marlin.IMarlinObject> void onDataReceived(List<T> items) {
                    // Appends each received batch, cast to MarlinTask, until onDataComplete.
                    for (T item : items) {
                        mTasks.add((MarlinTask) item);
                    }
                }

                @Override
                public void onDataComplete() {
                    if (getActivity() != null) {

                        // The availability setting picks the path: either the availability pass,
                        // or showing mTasks directly.
                        if (NemoApplication.getSettings().freeTaskAvailability()) {
                            filterAvailabilities(mTasks);
                        } else {
                            ListView list = mTaskSwitchView.findViewById(R.id.listview_task);
                            mAdapter = new MarlinTaskAdapter(getActivity(), mTasks);
                            list.setAdapter(mAdapter);

                            if (mTaskSwitchView.getCurrentView().getId() == R.id.sync_status) {
                                mTaskSwitchView.showPrevious();
                            }
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), "Error getting tasks: " + error, Toast.LENGTH_LONG).show();

                        if (mTaskSwitchView.getCurrentView().getId() == R.id.sync_status) {
                            mTaskSwitchView.showPrevious();
                        }
                    }
                }
            };
        }

        mFreeTaskRequestAsyncTask = MarlinRequest.get(MarlinTask.class, address, mFreeTaskCallback);
    }

    /**
     * Looks for availabilities from now until 7 days later. Tasks A and B with the same work
     * order, duration and start date plus task C on another work order leave [A, C] in
     * mFilteredTasks, with B's ids added to A.similarTasks.
     */
    private void filterAvailabilities(List<MarlinTask> tasks) {
        final Date start = Time.now();

        mProgressText.setText(R.string.sync_availabilities);

        mFilteredTasks.clear();

        // Current time in UTC moved forward 7 days gives the end of the window.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.DAY_OF_MONTH, 7);

        final Date end = calendar.getTime();

        for (MarlinTask task : tasks) {
            final MarlinTask similarTask = getMarlinTaskByWo(mFilteredTasks, task);

            if (similarTask != null) {
                if (similarTask.similarTasks == null) {
                    similarTask.similarTasks = new ArrayList<>();
                }

                final MinimalMarlinTask mapTask = new MinimalMarlinTask();
                mapTask.distributionid = task.distributionid;
                mapTask.taskid = task.taskid;

                similarTask.similarTasks.add(mapTask);
            } else {
                mFilteredTasks.add(task);
            }
        }

        // Starts the chain with the first merged task; with none left the progress view is dropped
        // and the list stays without an adapter.
        if (!mFilteredTasks.isEmpty()) {
            getAvailability(mFilteredTasks.get(0), start, end);
        } else {
            if (mTaskSwitchView.getCurrentView().getId() == R.id.sync_status) {
                mTaskSwitchView.showPrevious();
            }
        }
    }

    /**
     * Requests one task's availabilities at a time; the shared callback learns which task it
     * serves through setTask, and on completion starts the request for the next task in
     * mFilteredTasks until the last one, then shows the list.
     */
    private void getAvailability(final MarlinTask task, final Date start, final Date end) {
        mListAvailability.clear();

        String address = "/marlin/marlin.mobile/%s/tasks/" + task.taskid + "/availabilities";

        String periodString = "?start=" +
                Constants.DATE_XML_UTC()
                        .format(start.getTime()) +
                "&end=" +
                Constants.DATE_XML_UTC()
                        .format(end.getTime());

        address += periodString;

        if (mAvailCallback == null) {
            mAvailCallback = new GetMarlinCallback() {
                @Override
                public <T extends Marlin.IMarlinObject> void onDataReceived(List<T> items) {
                    for (T item : items) {
                        mListAvailability.add((MarlinAvailability) item);
                    }
                }

                @Override
                public void onDataComplete() {
                    if (getActivity() != null) {
                        // The next task is read before the current one may be removed, so removal
                        // does not shift it: in [A, B, C] with A empty, next is B, A is removed
                        // leaving [B, C], and B is checked next.
                        int index = mFilteredTasks.indexOf(getTask());
                        MarlinTask nextTask = null;

                        if (index + 1 < mFilteredTasks.size()) {
                            nextTask = mFilteredTasks.get(index + 1);
                        }

                        // Tasks without any availability are dropped from the list
                        if (mListAvailability.size() <= 0) {
                            mFilteredTasks.remove(index);
                        }

                        if (nextTask != null) {
                            getAvailability(nextTask, start, end);
                        } else {
                            ListView list = mTaskSwitchView.findViewById(R.id.listview_task);

                            // Sorting happens once, after every task has been checked.
                            Collections.sort(mFilteredTasks, new MarlinStartDateComparator());

                            mAdapter = new MarlinTaskAdapter(getActivity(), mFilteredTasks);
                            list.setAdapter(mAdapter);

                            if (mTaskSwitchView.getCurrentView().getId() == R.id.sync_status) {
                                mTaskSwitchView.showPrevious();
                            }
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), "Error getting availabilities: " + error,
                                Toast.LENGTH_LONG).show();

                        if (mTaskSwitchView.getCurrentView().getId() == R.id.sync_status) {
                            mTaskSwitchView.showPrevious();
                        }
                    }
                }
            };
        }

        // Must be set before the request so onDataComplete finds the right entry via getTask.
        mAvailCallback.setTask(task);

        mAvailRequestAsyncTask = MarlinRequest.get(MarlinAvailability.class, address, mAvailCallback);
    }

    /**
     * Returns the first kept task with a different task id but the same work order, duration and
     * start date, or null. The kept task's three fields must be non-null; a task sharing a kept
     * task's id never matches, so it is added as a separate entry.
     */
    private MarlinTask getMarlinTaskByWo(List<MarlinTask> list, MarlinTask marlinTask) {
        for (MarlinTask task : list) {
            if (!task.taskid.equals(marlinTask.taskid)
                    && task.workorderid != null && task.duration != null && task.startdate != null
                    && task.workorderid.equals(marlinTask.workorderid)
                    && task.duration.equals(marlinTask.duration)
                    && task.startdate.equals(marlinTask.startdate)) {
                return task;
            }
        }

        return null;
    }

    public static BaseFragment newInstance() {
        return new FreeTaskListFragment();
    }
}
