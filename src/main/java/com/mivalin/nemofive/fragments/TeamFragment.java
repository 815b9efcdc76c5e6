/*
 * Shows one day of a task's team schedule as a table: a header row of hours, then one row per
 * planned team member with green cells spanning the hours of that member's allocations. Tapping a
 * cell turns it yellow and writes the member's name, weekday, date and time range into the detail
 * view. The task is read from the local database on a background thread while the ViewSwitcher
 * shows its second child, and the table is built on the UI thread only if the view still exists.
 * getAllocationStop supplies the end time both for the day bounds and for each cell's span.
 */
package com.mivalin.nemofive.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import businessobjects.Constants;
import businessobjects.MAS.Allocation;
import businessobjects.MAS.Task;
import businessobjects.MAS.TeamMember;
import businessobjects.MDS.MDSResource;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import comparator.TeamMemberComparator;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TeamFragment extends BaseFragment {
    /**
     * Argument key for the Calendar of the day to display; newInstance stores it and onCreateView
     * reads it back into mDate.
     */
    public static final String DATE = "date";
    private Task mTask;
    private Calendar mDate;
    private ViewSwitcher mTaskSwitcher;
    private FrameLayout mFrameLayout;
    private LinearLayout mContentView;
    private List<MDSResource> mResourcelist;
    /**
     * One listener shared by every allocation cell; each cell's tag carries its Allocation, so the
     * handler needs no lookup.
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Allocation && getContext() != null) {
                Calendar Start = Calendar.getInstance();
                Allocation allocation = (Allocation) v.getTag();
                Start.setTime(allocation.timestamp);
                Calendar Stop = getAllocationStop(Start, allocation);
                // Walks the whole content tree back to green first, so only the tapped cell stays
                // highlighted.
                resetAllocationColor(mContentView);
                v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow_pca));
                LinearLayout view = mTaskSwitcher.findViewById(R.id.detailview);
                // Cleared before adding, so repeated taps replace the selection text instead of
                // stacking it.
                view.removeAllViews();
                // The value parts are the member's resolved name, the weekday name plus date, and
                // the start and stop times joined with a hyphen.
                Utils.Views.addLabeledValue(getContext(), view, R.string.selected,
                        getUserFullName(allocation.externalmobileuserid),
                        Utils.join(" ",
                                Utils.DateUtils.dayToName(getContext(), Start.get(Calendar.DAY_OF_WEEK)),
                                Constants.DATE_FORMAT_DATE().format(Start.getTime())),
                        Utils.join("-", Constants.DATE_FORMAT_DURATION_SHORT.format(Start.getTime()),
                        Constants.DATE_FORMAT_DURATION_SHORT.format(Stop.getTime())));
            }
        }
    };

    public TeamFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("TeamFragment");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without arguments mDate stays null; the date label is then left unset.
        if (getArguments() != null) {
            mDate = (Calendar) getArguments().getSerializable(DATE);
        }
        // The frame is the returned root and hosts the ViewSwitcher that createView inflates.
        mFrameLayout = new FrameLayout(inflater.getContext());
        createView(inflater);
        fillDetails();
        return mFrameLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the switcher lets the background load's UI callback detect a destroyed view and
        // skip its work.
        mTaskSwitcher = null;
        mFrameLayout = null;
        mContentView = null;
    }

    private void createView(@NonNull LayoutInflater inflater) {
        // Inflated with attachToRoot false so the frame's layout params apply, then added
        // explicitly.
        mTaskSwitcher = (ViewSwitcher) inflater.inflate(R.layout.team, mFrameLayout, false);
        mFrameLayout.addView(mTaskSwitcher);
        mContentView = mTaskSwitcher.findViewById(R.id.contentview);
    }

    private void fillDetails() {
        if (mDate != null) {
            TextView date = mTaskSwitcher.findViewById(R.id.date);
            date.setText(Constants.DATE_FORMAT_DATE().format(mDate.getTime()));
        }
        // With no task ID nothing is loaded: the switcher stays on child 0 and no table is built.
        if (mTaskID != null) {
            setLoading(true);
            // The database read runs off the main thread; only view work is posted back.
            new Thread(() -> {
                mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                // The fragment may be detached by the time the read ends, in which case the result
                // is dropped.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (mTaskSwitcher == null) {
                            return;
                        }
                        // A finished or missing task leaves the content area empty, but loading is
                        // still switched off below.
                        if (mTask != null && !mTask.isTaskFinished()) {
                            updateDetails();
                        }
                        setLoading(false);
                    });
                }
            }).start();
        }
    }

    /**
     * Child 1 of the switcher is the loading state and child 0 the normal one; the index checks
     * make repeated calls harmless.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            if (mTaskSwitcher.getDisplayedChild() == 0) {
                mTaskSwitcher.showNext();
            }
        } else {
            if (mTaskSwitcher.getDisplayedChild() == 1) {
                mTaskSwitcher.showPrevious();
            }
        }
    }

    /**
     * First is the earliest start among allocations starting on mDate; Last is the latest stop
     * among those that also end on mDate. Both must be set to build the table. Example:
     * 08:00-12:00 and 13:00-17:00 on that day give First 08 and Last 17, so the header shows hours
     * 8 to 16 in columns 1 to 9.
     */
    private void updateDetails() {
        LayoutInflater inflater = (LayoutInflater) mContentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableLayout table = (TableLayout) inflater.inflate(R.layout.tablelayout, mContentView, false);
        mContentView.removeAllViews();
        mContentView.addView(table);
        Calendar First = null;
        Calendar Last = null;

        if (mTask.allocations != null) {
            // Sorted in place with Allocation's own ordering; the later per-hour scan goes through
            // the same sorted list.
            Collections.sort(mTask.allocations);
            for (Allocation allocation : mTask.allocations) {
                Calendar Start = Calendar.getInstance();
                Start.setTime(allocation.timestamp);
                Calendar Stop = getAllocationStop(Start, allocation);
                if (Utils.DateUtils.isSameDay(Start, mDate)) {
                    if (First == null || First.after(Start)) {
                        First = Start;
                    }
                    if (Utils.DateUtils.isSameDay(Stop, mDate)) {
                        if (Last == null || Last.before(Stop)) {
                            Last = Stop;
                        }
                    }
                }
            }
        }
        if (First != null && Last != null) {
            //Continue build table
            if (getContext() != null) {
                TableRow tr = (TableRow) inflater.inflate(R.layout.teamtableheader, table, false);

                // Column 0 holds the member names, so the hour columns start at 1.
                int column = 1;
                // One header column per hour from First's hour up to, but not including, Last's
                // hour.
                for (int i = First.get(Calendar.HOUR_OF_DAY); i < Last.get(Calendar.HOUR_OF_DAY); i++) {
                    table.setColumnStretchable(column++, true);
                    TextView textView = new TextView(getContext());
                    // Below API 23 only the overload that takes a Context is available.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        //noinspection deprecation
                        textView.setTextAppearance(getContext(), R.style.textLabel);
                    } else {
                        textView.setTextAppearance(R.style.textLabel);
                    }
                    int paddingPx = (int) Utils.Views.getDpPixels(getContext(), 5);
                    textView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
                    // Locale.US keeps the hour digits ASCII whatever the device locale.
                    textView.setText(String.format(Locale.US, "%d", i));
                    tr.addView(textView);
                }
                table.addView(tr);
                if (mTask != null && mTask.plannedteam != null && mTask.plannedteam.teammembers != null) {
                    mTask.plannedteam.initTeamMemberFullNames();
                    // Members are ordered by TeamMemberComparator, which is given the team
                    // leader's id; the leader's name is then drawn bold.
                    Collections.sort(mTask.plannedteam.teammembers, new TeamMemberComparator(mTask.plannedteam.teamleader));
                    for (TeamMember teamMember : mTask.plannedteam.teammembers) {
                        TableRow row = (TableRow) inflater.inflate(R.layout.teamtablerow, table, false);
                        TextView col = row.findViewById(R.id.membername);
                        col.setText(teamMember.toString());
                        if (teamMember.member.equalsIgnoreCase(mTask.plannedteam.teamleader)) {
                            col.setTypeface(null, Typeface.BOLD);
                        }
                        // For each hour column, every allocation is checked to see whether one of
                        // this member's cells begins there.
                        for (int i = First.get(Calendar.HOUR_OF_DAY); i < Last.get(Calendar.HOUR_OF_DAY); i++) {
                            for (Allocation allocation : mTask.allocations) {
                                Calendar Start = Calendar.getInstance();
                                Calendar Stop = Calendar.getInstance();
                                Start.setTime(allocation.timestamp);
                                Start.setTime(allocation.timestamp);
                                Stop =getAllocationStop(Start, allocation);

                                // Allocations are matched to the member by id, ignoring case.
                                if (teamMember.member != null && teamMember.member.equalsIgnoreCase(allocation.externalmobileuserid)) {
                                    // Keeps allocations that start on mDate, end on it, or span
                                    // across it.
                                    if (Utils.DateUtils.isSameDay(mDate, Start) || Utils.DateUtils.isSameDay(mDate, Stop) || (Start.before(mDate) && Stop.after(mDate))) {
                                        // A cell is placed at hour i if i is the first column and
                                        // the allocation started at or before that hour or on an
                                        // earlier day, or if i is the allocation's own start hour
                                        // on this day.
                                        if (First.get(Calendar.HOUR_OF_DAY) == i && (Start.get(Calendar.HOUR_OF_DAY) <= i || Utils.DateUtils.isBeforeDay(Start, mDate)) || (i == Start.get(Calendar.HOUR_OF_DAY) && !Utils.DateUtils.isBeforeDay(Start, mDate))) {
                                            TextView data = new TextView(getContext());
                                            TableRow.LayoutParams params = new TableRow.LayoutParams();
                                            // Ending on this day: span runs to the stop hour.
                                            // Otherwise it runs to the end of the grid, since
                                            // (Last-First)+(First-i) equals Last-i. Example: First
                                            // 8, Last 17, allocation 10:00-14:00 gives i 10, span
                                            // 4, column 3.
                                            if (Utils.DateUtils.isSameDay(mDate, Stop)) {
                                                params.span = Stop.get(Calendar.HOUR_OF_DAY) - i;
                                            } else {
                                                params.span = (Last.get(Calendar.HOUR_OF_DAY) - First.get(Calendar.HOUR_OF_DAY)) + (First.get(Calendar.HOUR_OF_DAY) - i);
                                            }
                                            // Clamped to at least one column, for example when
                                            // stop and start fall in the same hour, and at most
                                            // Last-i so it never runs past the header.
                                            if (params.span < 1) {
                                                params.span = 1;
                                            }
                                            if (params.span > (Last.get(Calendar.HOUR_OF_DAY) - First.get(Calendar.HOUR_OF_DAY)) + (First.get(Calendar.HOUR_OF_DAY) - i)) {
                                                params.span = (Last.get(Calendar.HOUR_OF_DAY) - First.get(Calendar.HOUR_OF_DAY)) + (First.get(Calendar.HOUR_OF_DAY) - i);
                                            }
                                            // Offset by 1 for the name column.
                                            params.column = i - First.get(Calendar.HOUR_OF_DAY) + 1;
                                            data.setLayoutParams(params);
                                            // The tag lets onClick show details and
                                            // resetAllocationColor find the cell again.
                                            data.setTag(allocation);
                                            data.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green_pca));
                                            data.setOnClickListener(onClick);
                                            row.addView(data);
                                        }
                                    }
                                }
                            }
                        }
                        table.addView(row);
                    }
                }
            }
        }
    }

    /**
     * Order of sources for the stop time: the allocation's stoptimestamp; else start plus the
     * task's duration value taken as milliseconds; else start plus 8 hours. Start is also reset
     * from the allocation's timestamp. Unless stoptimestamp is set, mTask must be loaded. Example:
     * a 22:00 start with neither value sets hour 30, which a lenient Calendar rolls to 06:00 the
     * next day.
     */
    private Calendar getAllocationStop(Calendar Start, Allocation allocation) {
        Calendar Stop = Calendar.getInstance();
        Start.setTime(allocation.timestamp);
        if (allocation.stoptimestamp != null) {
            Stop.setTime(allocation.stoptimestamp);
        } else {
            if (mTask.getDetails().duration != null) {
                Stop.setTime(Start.getTime());
                Stop.add(Calendar.MILLISECOND, (int) mTask.getDetails().duration.getTime());
            } else {
                Stop.setTime(Start.getTime());
                Stop.set(Calendar.HOUR_OF_DAY, Stop.get(Calendar.HOUR_OF_DAY) + 8);
            }
        }
        return Stop;
    }

    /**
     * Recursive: views tagged with an Allocation go back to green, other ViewGroups are descended
     * into; children of tagged views are not visited.
     */
    private void resetAllocationColor(ViewGroup viewGroup) {
        View v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            v = viewGroup.getChildAt(i);
            if (getContext() != null) {
                if (v != null && v.getTag() instanceof Allocation) {
                    v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green_pca));
                } else if (v instanceof ViewGroup) {
                    resetAllocationColor((ViewGroup) v);
                }
            }
        }
    }

    /**
     * Loads every resource on first use and caches the list for this instance. Returns the first
     * resource whose login name matches the id ignoring case, else the id itself, and an empty
     * string for a null id.
     */
    private String getUserFullName(String userID) {
        if (mResourcelist == null) {
            mResourcelist = NemoApplication.dbHelper.getAllObjects(MDSResource.class, null, null);
        }
        String name = userID;
        if (name != null) {
            for (MDSResource resource : mResourcelist) {
                if (resource.loginname != null && resource.loginname.equalsIgnoreCase(name)) {
                    name = resource.toString();
                    break;
                }
            }
        } else {
            return "";
        }
        return name;
    }

    /**
     * Stores the date under DATE and the task id under the "TASKID" key.
     */
    public static BaseFragment newInstance(UUID taskId, Calendar date) {
        TeamFragment fragment = new TeamFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATE, date);
        args.putSerializable("TASKID", taskId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    public Calendar getDate() {
        return null;
    }
}
