/*
 * Hosts a pager with one TeamFragment-style page per distinct day on which the task has
 * allocations; TeamAdapter receives that list of days. While resumed it observes the activity's
 * tileUpdater, and any Task notification reloads the task and rebuilds the day list while keeping
 * the visible day. onPause saves the current page's date into the arguments and mStartDate, then
 * drops the adapter so onResume builds a fresh one. updatePager chooses the day to show: the
 * matching day, else the next allocated day after it, else the last one.
 */
package com.mivalin.nemofive.fragments;

import adapters.TeamAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import businessobjects.MAS.Allocation;
import businessobjects.MAS.Task;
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
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import views.ViewPager;

public class TeamPager extends BaseFragment implements Observer {
    public static final String DATE = "date";
    private Calendar mStartDate;
    private TeamAdapter mTeamAdapter;
    private ViewPager mViewPager;
    private Task mTask;

    public TeamPager() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("TeamPager");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The requested start day comes from the arguments and defaults to now.
            mStartDate = (Calendar) getArguments().getSerializable(DATE);
        }
        if (mStartDate == null) {
            mStartDate = Calendar.getInstance();
        }

        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }
        // Title is the translated "team" label joined with the planned team's description when
        // there is one.
        mTitle = Translation.Translate(inflater.getContext(), R.string.team);
        mTitle = Utils.join(" ", mTitle, mTask != null && mTask.plannedteam != null ? mTask.plannedteam.description : null);

        FrameLayout layout = new FrameLayout(inflater.getContext());
        mViewPager = (ViewPager) LayoutInflater.from(getContext()).inflate(R.layout.pager, layout, false);
        layout.addView(mViewPager);

        // Reuses a surviving adapter before updatePager refreshes its data.
        if (mTeamAdapter != null) {
            mViewPager.setAdapter(mTeamAdapter);
        }

        updatePager();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be MainActivity for this cast; the observer is removed again in onPause.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).tileUpdater.addObserver(this);
        }
        // onPause clears the adapter, so returning to the fragment rebuilds it as long as the view
        // still exists.
        if (mTeamAdapter == null && mViewPager != null) {
            updatePager();
        }
    }

    @Override
    public void onPause() {
        // Saving the visible day in both the arguments and the field lets a recreated view and the
        // next updatePager reopen it.
        if (getArguments() != null && mTeamAdapter != null && mViewPager != null) {
            Calendar Date = mTeamAdapter.getDate(mViewPager.getCurrentItem());
            if (Date != null) {
                getArguments().putSerializable(DATE, Date);
                mStartDate = Date;
            }
        }
        super.onPause();

        if (getActivity() != null) {
            ((MainActivity) getActivity()).tileUpdater.deleteObserver(this);
        }

        // Dropping the adapter makes onResume build a new one.
        mTeamAdapter = null;
    }

    @Override
    public void update(Observable observable, Object o) {
        // A notified Task with the same id is used directly; any other Task causes this fragment's
        // task to be re-read from the database.
        if (o instanceof Task) {
            if (((Task) o)._id.equals(mTaskID)) {
                mTask = (Task) o;
            } else {
                mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
            }
            taskUpdate();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mViewPager = null;
    }

    /**
     * Only rebuilds while an adapter exists, and captures the visible day first so the pager stays
     * on it.
     */
    public void taskUpdate() {
        if (mTeamAdapter != null) {
            if (getArguments() != null && mViewPager != null) {
                mStartDate = mTeamAdapter.getDate(mViewPager.getCurrentItem());
            }

            updatePager();
        }
    }

    /**
     * Days come out ascending because allocations are sorted first. Example: allocations Mon
     * 09:00, Mon 14:00 and Wed 08:00 give [Mon, Wed]; a Tue start moves to Wed, Thu moves to the
     * last day Wed, and Sun moves to Mon.
     */
    private void updatePager() {
        List<Calendar> dateList = new ArrayList<>();
        if (mTask != null && mTask.allocations != null) {
            Collections.sort(mTask.allocations);
            for (Allocation allocation : mTask.allocations) {
                Calendar Start = Calendar.getInstance();
                Start.setTime(allocation.timestamp);

                // Normalised to the start of the day so each day gets a single entry.
                midnight(Start);

                if (!inDateList(dateList, Start)) {
                    dateList.add(Start);
                }
            }
        }

        if (mStartDate == null) {
            mStartDate = Calendar.getInstance();
        }
        midnight(mStartDate);

        // With an empty list mStartDate stays as it is.
        for (int i = 0; i < dateList.size(); i++) {
            Calendar nextCalendar = null;
            if (dateList.size() > i + 1) {
                nextCalendar = dateList.get(i + 1);
            }
            if (Utils.DateUtils.isSameDay(dateList.get(i), mStartDate)) {
                break;
            } else if (dateList.get(i).before(mStartDate) && nextCalendar != null
                    && (Utils.DateUtils.isSameDay(nextCalendar, mStartDate) || nextCalendar.after(mStartDate))) {
                mStartDate = dateList.get(i + 1);
                break;
            } else if (dateList.size() - 1 == i || dateList.get(i).after(mStartDate)) {
                mStartDate = dateList.get(i);
                break;
            }
        }

        // The first build creates the adapter on the child fragment manager; later builds update
        // it in place and notify it.
        if (mTeamAdapter == null) {
            mTeamAdapter = new TeamAdapter(getChildFragmentManager(), mTaskID, dateList);
            mViewPager.setAdapter(mTeamAdapter);
        } else {
            mTeamAdapter.setDateList(dateList);
            mTeamAdapter.setTaskId(mTaskID);
            mTeamAdapter.notifyDataSetChanged();
        }

        showDate(mStartDate);
    }

    /**
     * Linear scan comparing by day only.
     */
    private boolean inDateList(List<Calendar> dateList, Calendar date) {
        for (Calendar item : dateList) {
            if (Utils.DateUtils.isSameDay(item, date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hour, minute and second are cleared; milliseconds are left as they were.
     */
    private void midnight(Calendar Date) {
        Date.set(Calendar.HOUR_OF_DAY, 0);
        Date.set(Calendar.MINUTE, 0);
        Date.set(Calendar.SECOND, 0);
    }

    public void showDate(Calendar date) {
        if (mTeamAdapter != null && mViewPager != null) {
            // A date with no page gives -1 and the current page is kept.
            int index = mTeamAdapter.getDateIndex(date);
            if (index > -1) {
                mViewPager.setCurrentItem(index);
            }
        }
    }

    /**
     * Stores the date under DATE and the task id under the "TASKID" key.
     */
    public static TeamPager newInstance(UUID taskId, Calendar date) {
        TeamPager fragment = new TeamPager();
        Bundle args = new Bundle();
        args.putSerializable(DATE, date);
        args.putSerializable("TASKID", taskId);
        fragment.setArguments(args);
        return fragment;
    }
}
