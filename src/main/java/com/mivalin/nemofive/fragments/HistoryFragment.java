/*
 * Shows task history in tabs, each tab a HistoryTaskListFragment supplied by
 * HistoryTaskTabAdapter, built from a task (passed in or loaded by id) or from a customer code and
 * address. Filter text and the order-by menu item are forwarded to the fragment on the current
 * tab. The title names the kind of history when only one tab exists, and the first tab shown comes
 * from a key stored in the settings.
 */
package com.mivalin.nemofive.fragments;

import adapters.HistoryTaskTabAdapter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import businessobjects.MAS.Address;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.TaskBase;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.UUID;

import views.ClearEditText;
import views.ViewPager;

public class HistoryFragment extends BaseFragment {
    /**
     * Bundle keys shared by newInstance and onCreateView; the task id is stored under the literal
     * "TASKID".
     */
    private static final String TASK = "TASK";
    private static final String CUSTOMEREXTERNALCODE = "CUSTOMEREXTERNALCODE";
    private static final String CUSTOMERADDRESS = "CUSTOMERADDRESS";
    private static final String ACTIVETASKS = "ACTIVETASKS";

    private HistoryTaskTabAdapter mTabAdapter;
    private ViewPager mTabpager;
    private TaskBase mTask;

    private final TextWatcher filterChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The fragment on the current tab may not exist yet, in which case the filter text is
            // ignored.
            final HistoryTaskListFragment taskList = (HistoryTaskListFragment) mTabAdapter.getFragment(mTabpager.getCurrentItem());

            if (taskList != null) {
                taskList.filterListView(s.toString());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("HistoryFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.taskview, container, false);

        String externalcode = null;
        Address address = null;
        boolean active = false;

        if (getArguments() != null) {
            active = getArguments().getBoolean(ACTIVETASKS);

            externalcode = getArguments().getString(CUSTOMEREXTERNALCODE);
            address = (Address) getArguments().getSerializable(CUSTOMERADDRESS);

            mTask = (TaskBase) getArguments().getSerializable(TASK);
        }

        // mTaskID is not assigned in this class; when it holds a value and no task was passed, the
        // task is read from the local database.
        if (mTaskID != null && mTask == null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        // Without a task or a customer code there is nothing to show: a toast appears and the bare
        // view is returned with no adapter, filter listener or menu.
        if (mTask == null && externalcode == null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(),
                        Translation.Translate(inflater.getContext(), R.string.no_history),
                        Toast.LENGTH_SHORT).show();
            }

            return view;
        }

        final String currentTabKey = NemoApplication.getSettings().taskHistoryKey();

        mTabpager = view.findViewById(R.id.viewpager_task);

        // A task takes precedence over the customer code when both are present.
        if (mTask != null) {
            mTabAdapter = new HistoryTaskTabAdapter(getActivity(),
                    getChildFragmentManager(), mTask, active);
        } else {
            mTabAdapter = new HistoryTaskTabAdapter(getActivity(),
                    getChildFragmentManager(), externalcode, address, active);
        }

        // The adapter is attached only when it has tabs; one tab hides the tab strip, and zero
        // tabs shows the no-history toast.
        final int tabCount = mTabAdapter.getCount();

        if (tabCount > 0) {
            mTabpager.setAdapter(mTabAdapter);
        }

        if (tabCount == 1) {
            view.findViewById(R.id.tablayout_task).setVisibility(View.GONE);
        } else if (tabCount == 0) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(),
                        Translation.Translate(inflater.getContext(), R.string.no_history),
                        Toast.LENGTH_SHORT).show();
            }
        }

        ((ClearEditText) view.findViewById(R.id.edittext_filter)).addTextChangedListener(filterChange);

        setTitle();

        // Restores the tab saved under the settings key; -1 means that key has no tab, so the
        // pager keeps its first page.
        int position = mTabAdapter.getTabPosition(currentTabKey);

        if (position > -1) {
            mTabpager.setCurrentItem(position);
        }

        setHasOptionsMenu(true);

        return view;
    }

    /**
     * With one tab, the first key found in the order project, customer, address, workorder,
     * installation picks the title; otherwise the generic history title is used. Without a context
     * mTitle is left unchanged.
     */
    private void setTitle() {
        if (getContext() != null) {
            if (mTabAdapter.getCount() == 1) {

                if (mTabAdapter.getTabPosition("project") > -1) {
                    mTitle = Translation.Translate(getContext(), R.string.history_project);
                } else if (mTabAdapter.getTabPosition("customer") > -1) {
                    mTitle = Translation.Translate(getContext(), R.string.history_customer);
                } else if (mTabAdapter.getTabPosition("address") > -1) {
                    mTitle = Translation.Translate(getContext(), R.string.history_address);
                } else if (mTabAdapter.getTabPosition("workorder") > -1) {
                    mTitle = Translation.Translate(getContext(), R.string.history_workorder);
                } else if (mTabAdapter.getTabPosition("installation") > -1) {
                    mTitle = Translation.Translate(getContext(), R.string.history_installation);
                } else {
                    mTitle = Translation.Translate(getContext(), R.string.history);
                }
            } else {
                mTitle = Translation.Translate(getContext(), R.string.history);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the order-by action, always shown in the action bar.
        final MenuItem iconOrderBy = menu.add(Menu.NONE, R.id.change_order_by, 2, Translation.Translate(getContext(), R.string.order_by));
        iconOrderBy.setIcon(R.drawable.order_by);
        iconOrderBy.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Toggles the ordering of the current tab's list; the click counts as handled even if that
        // tab's fragment is not available.
        if (itemId == R.id.change_order_by) {
            final HistoryTaskListFragment taskList =
                    (HistoryTaskListFragment) mTabAdapter.getFragment(mTabpager.getCurrentItem());

            if (taskList != null) {
                taskList.orderListView();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Customer history: only the external code, address and active flag are filled in, the task
     * and task id stay null.
     */
    public static BaseFragment newInstance(String customerExternalCode, Address address, boolean active) {
        return newInstance(null, null, customerExternalCode, address, active);
    }

    public static BaseFragment newInstance(UUID taskId, boolean active) {
        return newInstance(taskId, null, null, null, active);
    }

    public static BaseFragment newInstance(TaskBase task, boolean active) {
        return newInstance(null, task, null, null, active);
    }

    /**
     * Writes every input into the arguments, nulls included, so onCreateView can tell which of the
     * three public constructors was used.
     */
    private static BaseFragment newInstance(UUID taskId, TaskBase task, String customerExternalCode, Address customerAddress, boolean active) {
        final HistoryFragment fragment = new HistoryFragment();
        final Bundle args = new Bundle();

        args.putSerializable("TASKID", taskId);
        args.putString(CUSTOMEREXTERNALCODE, customerExternalCode);
        args.putSerializable(CUSTOMERADDRESS, customerAddress);
        args.putSerializable(TASK, task);
        args.putBoolean(ACTIVETASKS, active);

        fragment.setArguments(args);
        return fragment;
    }
}
