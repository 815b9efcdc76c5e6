/*
 * Lists a task's ledos and sends the user to LedoDetailsPager to view one or add one. onCreateView
 * loads the task by mTaskID from the database. When the task has no ledos and direct edit is set,
 * it skips the list: on the first creation it opens the add page, and on later creations it pops
 * back instead. Item taps and the add button reload the task first. If the task is not started and
 * is not a "Timesheet" task, they call startTask with a callback that opens the pager, rather than
 * opening it directly.
 */
package com.mivalin.nemofive.fragments;

import adapters.LedoAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import businessobjects.MAS.Ledo;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import views.DiscloseImageView;
import views.StickyListHeadersListView;

public class LedoListFragment extends BaseFragment {

    private LedoAdapter mLedoAdapter;
    private Task mTask;
    /**
     * Set true once a view has been built for a loaded task. With an empty list and direct edit,
     * it decides between opening the add page (first time) and popping back (every later time).
     */
    private boolean mLoadedBefore = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NewRelic.setInteractionName("LedoListFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        mTitle = Translation.Translate(inflater.getContext(), R.string.ledo);

        View root = inflater.inflate(R.layout.ledolist, container, false);

        if (mTask != null)
        {
            List<Ledo> ledoList = mTask.getLedos();

            if (ledoList.isEmpty() && NemoApplication.getSettings().directEdit())
            {
                if (!mLoadedBefore) {
                    // Only this path passes cancelCallback, so cancelling the start pops back
                    // rather than leaving an empty list on screen. "Timesheet" tasks are never
                    // started here and go straight to the add page.
                    if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                        mTask.startTask(((MainActivity) getActivity()), "Started", doCallback, cancelCallback);
                    } else {
                        openLedoAdd();
                    }
                }
                else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).popBackStack();
                    }
                }
            }
            else {
                mLedoAdapter = new LedoAdapter(getActivity(), ledoList, mTask);

                DiscloseImageView addButton = root.findViewById(R.id.discloseimage_add);

                StickyListHeadersListView listView = root.findViewById(R.id.list_ledo);

                listView.setOnItemClickListener(LedoSelected);
                listView.setAdapter(mLedoAdapter);

                // With the oneLedo setting, an existing ledo hides the add button. For example, a
                // count of 1 makes it GONE, while a count of 0 gives it the click handler. Without
                // oneLedo, it always gets the handler.
                if (mLedoAdapter.getCount() >= 1 && NemoApplication.getSettings().oneLedo()) {
                    addButton.setVisibility(View.GONE);
                } else {
                    addButton.setOnClickListener(onclick);
                }
            }
            mLoadedBefore = true;
        }

        return root;
    }

    private void openLedoDetails(Ledo ledo) {
        MainActivity context = (MainActivity) getContext();
        if (context != null) {
            // addLedo is false, so the pager does not append this ledo; it only looks up its index
            // and moves to that page.
            BaseFragment ledodetail = LedoDetailsPager.newInstance(mTaskID, ledo, false);
            context.showFragment(ledodetail);
        }
    }

    private void openLedoAdd() {
        MainActivity context = (MainActivity) getContext();
        if (context != null) {
            // A fresh Ledo with addLedo true makes the pager append it to the task's ledo list and
            // select the last page.
            BaseFragment ledodetail = LedoDetailsPager.newInstance(mTaskID, new Ledo(), true);
            context.showFragment(ledodetail);
        }
    }

    final private View.OnClickListener onclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if (id == R.id.discloseimage_add)
            {
                if (mTaskID != null) {
                    // The task is read again at click time, so the started check uses stored state
                    // rather than the copy loaded when the view was created.
                    mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                }

                if (mTask != null)
                {
                    if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                        // Unlike the empty-list path in onCreateView, no cancel callback is passed
                        // here.
                        mTask.startTask((MainActivity)getActivity(), "Started", doCallback);
                    }
                    else {
                        openLedoAdd();
                    }
                }
            }
        }
    };

    final private Callable<Void> doCallback = () ->
    {
        openLedoAdd();
        return  null;
    };

    final private Callable<Void> cancelCallback = () ->
    {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).popBackStack();
        }
        return  null;
    };

    final private AdapterView.OnItemClickListener LedoSelected = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> l, final View v, int position, long id)
        {
            v.setSelected(true);
            // The adapter item at the tapped position; a null item makes the tap do nothing beyond
            // marking the row selected.
            final Ledo ledo = mLedoAdapter.getItem(position);
            if (ledo != null)
            {
                if (mTaskID != null) {
                    mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                }

                if (mTask != null)
                {
                    if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                        // The ledo is captured, so the deferred action opens the same ledo that
                        // was tapped.
                        Callable<Void> doAction = () -> {
                            openLedoDetails(ledo);
                            return null;
                        };
                        mTask.startTask(((MainActivity) getActivity()), "Started", doAction);
                    }
                    else {
                        openLedoDetails(ledo);
                    }
                }
            }
        }
    };

    /**
     * Only the task id is stored, under the same "TASKID" key that LedoDetailsPager.newInstance
     * uses.
     */
    public static BaseFragment newInstance(UUID taskId) {
        LedoListFragment fragment = new LedoListFragment();
        Bundle args = new Bundle();
        args.putSerializable("TASKID", taskId);
        fragment.setArguments(args);
        return fragment;
    }
}
