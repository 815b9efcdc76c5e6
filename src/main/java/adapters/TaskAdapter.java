/*
 * Feeds a sticky-header list of tasks. getView rebuilds each row inside a recycled vertical
 * LinearLayout: either a break row, or a header, a task row and optional reorder buttons, after
 * which it hands the container to a TaskQueueManager along with the matching work order history
 * text. getHeaderId and getHeaderView group rows by the tag given at construction (status,
 * allocation, project, priority, or distance for any other tag), and the two must agree so that
 * rows with equal ids share one header. The task list is the same list the ArrayAdapter base
 * holds, and updateTaskList replaces it in place while keeping the selection of each task. Reorder
 * button clicks go to the ClickListener set through SetClickListener.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.Constants;
import businessobjects.DAS.HistoryWorkorder;
import businessobjects.DAS.WorkorderHistory;
import businessobjects.MAS.Location;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MinimalTask;
import businessobjects.MDS.Settings.Layout;
import businessobjects.MDS.Statuscode;
import businessobjects.MDS.Translation;
import businessobjects.TaskQueueManager;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TaskAdapter extends ArrayAdapter<MinimalTask> implements StickyListHeadersAdapter {
    private final LayoutInflater inflater;
    private final List<MinimalTask> mTasks;
    private final String mTag;
    private final Location mLocation;
    private final TaskQueueManager mTaskQueueManager;
    private final Date mLastViewed;
    private final List<Statuscode> mCodeList;
    /**
     * Starts as the no-op sDummyCallbacks, so clicks before SetClickListener are ignored instead
     * of reaching a null listener.
     */
    private ClickListener mCallbacks;
    private boolean mShowChangeOrder = false;
    private WorkorderHistory mWorkorderHistory;
    /**
     * Day key used only by EnableDisableButtons to decide whether two user allocations fall on the
     * same calendar day.
     */
    SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    public interface ClickListener {
        void Click(View view, int position);
    }

    private static final ClickListener sDummyCallbacks = new ClickListener() {
        @Override
        public void Click(View view, int position) {
        }
    };

    /**
     * tag picks the grouping used by the header methods, location is the reference point for the
     * distance grouping, and showChangeOrder adds the up, down and day-change buttons under each
     * task row.
     */
    public TaskAdapter(Context context, List<MinimalTask> tasks, WorkorderHistory workorderHistory, String tag, Location location, Date lastViewed, boolean showChangeOrder) {
        super(context, R.layout.list_item_task, tasks);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallbacks = sDummyCallbacks;
        mTag = tag;
        mLocation = location;
        mWorkorderHistory = workorderHistory;
        mTasks = tasks;
        mTaskQueueManager = new TaskQueueManager();
        mLastViewed = lastViewed;
        // Fetched once here, then searched by getCode for every status header.
        mCodeList = MAS.getCodes(Statuscode.class, null, null);
        mShowChangeOrder = showChangeOrder;
    }

    @Override
    public int getCount() {
        return mTasks.size();
    }

    @Override
    public MinimalTask getItem(int position) {
        return mTasks.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MinimalTask task = getItem(position);
        // The detailedTaskList resource flag chooses between the detailed and the simple
        // configured layout; when the chosen one is null, the fixed list_item_task layout is used
        // below.
        final Layout layout = getContext().getResources().getBoolean(R.bool.detailedTaskList) ? NemoApplication.getSettings().tasklistlayout() : NemoApplication.getSettings().tasklistlayoutsimple();

        // Only a fresh container is created here; a recycled one is already a LinearLayout, which
        // the cast below relies on.
        if (convertView == null) {
            convertView = new LinearLayout(getContext());
            ((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout list_item = (LinearLayout) convertView;
        // Children are rebuilt on every call, so a recycled container that held a break row can
        // become a task row and the other way round.
        list_item.removeAllViews();

        if (task != null) {
            if (task.isBreak) {
                list_item.addView(inflater.inflate(R.layout.list_item_break, parent, false));
                // A break row shows its start date and end time joined by " - ", plus the
                // translated pause label.
                String datetime = Utils.join(" - ", Constants.DATETIME_FORMAT_DATE().format(task.allocation), Constants.DATETIME_FORMAT_TIME().format(task.allocationend));
                ((TextView) convertView.findViewById(R.id.textview_break_datetime)).setText(datetime);
                ((TextView) convertView.findViewById(R.id.textview_break_description)).setText(Translation.Translate(getContext(), R.string.pause));
            } else {
                list_item.addView(inflater.inflate(R.layout.list_item_task_header, parent, false));

                View row;
                if (layout != null) {
                    // The configured layout inflates its own row; setting the id lets the row be
                    // found by R.id.row_content_task inside the container.
                    row = layout.inflate(getContext(), convertView);
                    row.setId(R.id.row_content_task);
                } else {
                    row = inflater.inflate(R.layout.list_item_task, parent, false);
                }
                list_item.addView(row);

                if (mShowChangeOrder) {
                    View row_userorder = inflater.inflate(R.layout.list_item_task_userorder, parent, false);
                    if (row_userorder != null) {
                        list_item.addView(row_userorder);
                        // All three buttons report to the same callback with this row's position,
                        // so the listener must tell them apart by the clicked view's id.
                        row_userorder.findViewById(androidx.appcompat.R.id.up).setOnClickListener(v -> mCallbacks.Click(v, position));
                        row_userorder.findViewById(R.id.down).setOnClickListener(v -> mCallbacks.Click(v, position));
                        row_userorder.findViewById(R.id.daychange).setOnClickListener(v -> mCallbacks.Click(v, position));
                        // Up and down are disabled unless the neighbouring task is on the same
                        // user-allocated day.
                        EnableDisableButtons(position, row_userorder.findViewById(androidx.appcompat.R.id.up), row_userorder.findViewById(R.id.down), task);
                    }
                }

                String workorderHistory = getWorkorderHistory(task);
                // The queue manager receives the whole container, so it can reach both the header
                // and the row added above.
                mTaskQueueManager.queueTask(convertView, layout, task, workorderHistory, mLastViewed);
            }
        }

        return convertView;
    }

    /**
     * Returns the first status code whose internalcode equals the given one, or null when the
     * input is null or nothing matches.
     */
    private Statuscode getCode(String internalcode) {
        if (internalcode != null) {
            for (final Statuscode code : mCodeList) {
                if (internalcode.equals(code.internalcode)) {
                    return code;
                }
            }
        }
        return null;
    }

    /**
     * Returns the tasks text of the first work order that matches the task under the key chosen by
     * the taskListHistory setting. That key is the project number, a normalized address, or the
     * work order id for any other setting value. When there is no history, no task or no match, it
     * returns an empty string rather than null.
     */
    private String getWorkorderHistory(MinimalTask task) {
        if (mWorkorderHistory != null && mWorkorderHistory.workorders != null && task != null) {
            for (HistoryWorkorder workorder : mWorkorderHistory.workorders) {
                switch (NemoApplication.getSettings().taskListHistory()) {
                    case "project":
                        if (task.projectnumber != null && workorder.project != null && workorder.project.equals(task.projectnumber)) {
                            return workorder.tasks;
                        }
                        break;
                    case "address":
                        if (task.address != null && task.address.zipcode != null && task.address.nr != null) {
                            // Spaces are stripped from the zip code and the number and any
                            // addition are appended, so zip "A 1", nr "2" and addition "b" give
                            // "A12b". This must equal the work order's address exactly.
                            String address = task.address.zipcode.replace(" ", "") + task.address.nr;
                            if (task.address.nraddition != null && !task.address.nraddition.isEmpty())
                                address += task.address.nraddition;
                            if (workorder.address != null && workorder.address.equals(address)) {
                                return workorder.tasks;
                            }
                        }
                        break;
                    default:
                        // As the last case this needs no break; a non-matching order just moves
                        // the loop on to the next one.
                        if (workorder.workorderid != null && workorder.workorderid.equals(task.workorderid)) {
                            return workorder.tasks;
                        }
                }
            }
        }
        return "";
    }

    @Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        final MinimalTask task = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_group_header, parent, false);
        }

        String text = "";
        convertView.findViewById(R.id.layout_sub).setVisibility(View.GONE);
        if (task != null) {
            switch (mTag) {
                case "status":
                    Statuscode code = getCode(task.state);
                    if (code != null) {
                        text = code.description;
                    }
                    if (code != null) {
                        convertView.setBackgroundColor(ContextCompat.getColor(getContext(), code.getColor(getContext())));
                    }
                    break;
                case "allocation":
                    if (task.bundleid != null && !task.bundleid.isEmpty()) {
                        convertView.findViewById(R.id.layout_sub).setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.textview_sub)).setText(Utils.join(" ", Translation.Translate(getContext(), R.string.bundle), task.bundleid));
                    }
                    // Uses userAllocation when user sorting is on, the same choice getHeaderId
                    // makes, so the shown date matches the group. Tasks with no allocation at all
                    // get the free tasks label.
                    if (NemoApplication.getSettings().tasklistUserSorting() && task.userAllocation != null) {
                        text = Utils.join(" ", new SimpleDateFormat("EEE", Locale.getDefault()).format(task.userAllocation), Constants.DATE_FORMAT_DATE().format(task.userAllocation));
                    } else if (task.allocation != null) {
                        text = Utils.join(" ", new SimpleDateFormat("EEE", Locale.getDefault()).format(task.allocation), Constants.DATE_FORMAT_DATE().format(task.allocation));
                    } else {
                        text = Translation.Translate(getContext(), R.string.free_tasks);
                    }
                    break;
                case "project":
                    text = task.projectnumber != null ?
                            Utils.join(": ", task.projectnumber, task.projectpart) :
                            Translation.Translate(getContext(), R.string.project);
                    break;
                case "priority":
                    if (task.priority != null) {
                        text = Utils.join(": ", Translation.Translate(getContext(), R.string.priority), task.priority);
                    }
                    break;
                // Any other tag groups by distance. getHeaderId returns 0 for it, so all rows
                // share one header and only position 0 sets the text: "further away" when the
                // first task is farther from mLocation than the last one, otherwise "nearby".
                default:
                    if (position == 0) {
                        double taskDistance = task.calculateDistance(mLocation);
                        text = taskDistance > mTasks.get(mTasks.size() - 1).calculateDistance(mLocation) ?
                                Translation.Translate(getContext(), R.string.furtheraway) :
                                Translation.Translate(getContext(), R.string.nearby);
                    } else {
                        text = null;
                    }
                    break;
            }
            ((TextView) convertView.findViewById(R.id.textview_group)).setText(text);
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        MinimalTask task = getItem(position);

        switch (mTag) {
            case "status":
                // Keyed by the character code of the state's first character, so states starting
                // with the same character share a header.
                return task != null && task.state != null ? task.state.subSequence(0, 1).charAt(0) : 0;
            case "allocation":
                // The date, formatted in the order format, gives the leading digits, and the sum
                // of the bundle id's character codes is appended as text. For bundle "AB" the sum
                // is 65 + 66 = 131. Same-day tasks in different bundles therefore get separate
                // headers, and a task with neither date nor bundle gets 0. The format must produce
                // only digits for Long.parseLong to succeed.
                String headerDigits = "";
                if (task != null) {
                    if (NemoApplication.getSettings().tasklistUserSorting() && task.userAllocation != null) {
                        headerDigits = Constants.DATE_FORMAT_DATE_ORDER().format(task.userAllocation);
                    } else if (task.allocation != null) {
                        headerDigits = Constants.DATE_FORMAT_DATE_ORDER().format(task.allocation);
                    }
                    if(task.bundleid != null && !task.bundleid.isEmpty()) {
                        long bundleSum = 0;
                        for (char c : task.bundleid.toCharArray())
                            bundleSum += c;
                        headerDigits += Long.toString(bundleSum);
                    }
                    return !headerDigits.isEmpty() ? Long.parseLong(headerDigits) : 0;
                }
                break;
            case "project":
                if (task != null && task.projectnumber != null) {
                    // The id is built from the character codes of number plus part in order, so
                    // "P1" gives 80 * 31 + 49 = 2529.
                    return Utils.join("", task.projectnumber, task.projectpart).hashCode();
                }
                break;
            case "priority":
                if (task != null && task.priority != null) {
                    // The id is the sum of the priority's character codes, so "12" gives 49 + 50 =
                    // 99.
                    long value = 0;
                    for (char c : task.priority.toCharArray())
                        value += c;
                    return value;
                }
                break;
        }
        return 0;
    }

    /**
     * Matches a current entry with the same allocationIndex and either the same _id or the same
     * work order and task id pair. Because && binds tighter than ||, each side carries its own
     * allocationIndex check, which keeps separate allocations of one task apart.
     */
    private MinimalTask findTask(UUID id, String workorderid, String taskid, int allocationIndex) {
        for (MinimalTask task : mTasks) {
            if (task._id != null && task._id.equals(id) && task.allocationIndex == allocationIndex || workorderid != null && taskid != null && workorderid.equals(task.workorderid) && taskid.equals(task.taskid) && task.allocationIndex == allocationIndex) {
                return task;
            }
        }
        return null;
    }

    /**
     * The selected flag must be copied before mTasks is cleared, because findTask searches the old
     * entries; break entries are skipped.
     */
    public void updateTaskList(List<MinimalTask> tasks) {
        if (!tasks.isEmpty()) {
            for (MinimalTask task : tasks) {
                if (!task.isBreak) {
                    MinimalTask currentTask = findTask(task._id, task.workorderid, task.taskid, task.allocationIndex);
                    if (currentTask != null) {
                        task.selected = currentTask.selected;
                    }
                }
            }
        }
        mTasks.clear();
        mTasks.addAll(tasks);
        if (!tasks.isEmpty()) {
            // An empty list invalidates the data set instead of only reporting a change.
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    public void updateWorkorderHistory(WorkorderHistory workorderHistory) {
        mWorkorderHistory = workorderHistory;
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list object, so changes made by the caller show up in the adapter.
     */
    public List<MinimalTask> getItems() {
        return mTasks;
    }

    /**
     * Up is enabled only when a previous task exists and both tasks have a userAllocation with the
     * same sdfDay string; down applies the same test to the next task. Reordering is therefore
     * limited to one day, and the first and last rows always lose up and down respectively.
     */
    private void EnableDisableButtons(int position, View up, View down, MinimalTask task) {
        MinimalTask prevObject = null, nextObject = null;
        if (position > 0) {
            prevObject = getItem(position - 1);
        }
        if (position < getCount() - 1) {
            nextObject = getItem(position + 1);
        }

        if (prevObject == null) {
            up.setEnabled(false);
        } else {
            if (task.userAllocation != null && prevObject.userAllocation != null && sdfDay.format(task.userAllocation).equalsIgnoreCase(sdfDay.format(prevObject.userAllocation))) {
                up.setEnabled(true);
            } else {
                up.setEnabled(false);
            }
        }
        if (nextObject == null) {
            down.setEnabled(false);
        } else {
            if (task.userAllocation != null && nextObject.userAllocation != null && sdfDay.format(task.userAllocation).equalsIgnoreCase(sdfDay.format(nextObject.userAllocation))) {
                down.setEnabled(true);
            } else {
                down.setEnabled(false);
            }
        }
    }

    /**
     * The button lambdas read mCallbacks at click time, so rows built before this call also use
     * the new listener.
     */
    public void SetClickListener(ClickListener callback) {
        mCallbacks = callback;
    }
}
