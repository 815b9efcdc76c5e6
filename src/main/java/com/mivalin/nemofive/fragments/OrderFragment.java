/*
 * Lists order registrations from the local database and opens an OrderEditFragment for viewing or
 * creating one. onCreateView loads the current Task when mTaskID is set, queries orders that are
 * not dirty and either have no task or belong to that task, and sorts them by timestamp. The tap
 * handler and the two add buttons all go through openOrderEdit. When the task is not yet started
 * and its class is not "Timesheet", the editor step is wrapped in a Callable and handed to
 * startTask with status "Started" instead of being run directly.
 */
package com.mivalin.nemofive.fragments;

import adapters.OrderAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.OrderRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import views.DiscloseImageView;

public class OrderFragment extends BaseFragment {

    public OrderAdapter mOrderAdapter;
    private Task mTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("OrderFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.orders);
        if (mTaskID != null) {
            // mTask stays null when there is no task id, and that null decides both the query and
            // which buttons appear below.
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        View rootView = inflater.inflate(R.layout.orderlist, container, false);

        List<OrderRegistration> orders;
        if (mTask != null) {
            // With a task, orders of that task and orders with a null or empty taskid are both
            // listed; "_dirty = 0" drops every row still marked dirty in either branch.
            orders = NemoApplication.dbHelper.getAllObjects(OrderRegistration.class,
                    "_dirty = 0 AND (taskid = ? OR taskid is null OR taskid = '')", new String[]{mTask.getId().toString()});
        } else {
            orders = NemoApplication.dbHelper.getAllObjects(OrderRegistration.class, "_dirty = 0 AND (taskid is null OR taskid = '')", null);
        }

        mOrderAdapter = new OrderAdapter(getActivity(), orders);
        // Sorts ascending by timestamp, so the oldest order is at the top.
        mOrderAdapter.sort((lhs, rhs) -> lhs.timestamp.compareTo(rhs.timestamp));

        ListView OrderView = rootView.findViewById(R.id.listview_orders);
        OrderView.setAdapter(mOrderAdapter);
        OrderView.setOnItemClickListener(OrderSelected);

        DiscloseImageView btnAdd = rootView.findViewById(R.id.discloseimage_add);
        DiscloseImageView btnAddTask = rootView.findViewById(R.id.discloseimage_add_task);

        // When taskless orders are not allowed and a task is present, the plain add button is
        // hidden and the task button is relabelled as the only add action; in every other case the
        // plain button creates a taskless order.
        if (!NemoApplication.getSettings().orderAddTaskless() && mTask != null) {
            btnAdd.setVisibility(View.GONE);
            btnAddTask.setLabelText(Translation.Translate(inflater.getContext(), R.string.add));
        } else {
            btnAdd.setOnClickListener(onclick);
        }
        // The task-bound add button needs a task id, so it is hidden without one.
        if (mTask != null) {
            btnAddTask.setOnClickListener(onclick);
        } else {
            btnAddTask.setVisibility(View.GONE);
        }

        return rootView;
    }


    private final AdapterView.OnItemClickListener OrderSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            view.setSelected(true);
            final OrderRegistration order = mOrderAdapter.getItem(position);
            if (order != null) {
                // Only a task-bound order opened inside a task view can trigger the start step;
                // every other tap opens the editor for that order directly.
                if (order.taskid != null) {
                    if (mTask != null) {
                        if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                            Callable<Void> openEditor = () -> {
                                OrderFragment.this.openOrderEdit(null, order.getId());
                                return null;
                            };
                            mTask.startTask((MainActivity) getActivity(), "Started", openEditor);
                        } else {
                            OrderFragment.this.openOrderEdit(null, order.getId());
                        }
                    } else {
                        OrderFragment.this.openOrderEdit(null, order.getId());
                    }
                } else {
                    OrderFragment.this.openOrderEdit(null, order.getId());
                }
            }
        }
    };

    private final View.OnClickListener onclick = v -> {
        switch (v.getId()) {
            case R.id.discloseimage_add:
                // Null task and null id ask the editor for a new order that is not tied to a task.
                openOrderEdit(null, null);
                break;
            // Passes the task id with a null order id, so the new order is bound to the current
            // task.
            case R.id.discloseimage_add_task:
                if (mTask != null) {
                    if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                        Callable<Void> openEditor = () -> {
                            OrderFragment.this.openOrderEdit(mTask != null ? mTask.getId() : null, null);
                            return null;
                        };
                        mTask.startTask((MainActivity) getActivity(), "Started", openEditor);
                    } else {
                        OrderFragment.this.openOrderEdit(mTask != null ? mTask.getId() : null, null);
                    }
                }
                break;
            default:
                break;
        }
    };

    private void openOrderEdit(UUID taskid, UUID id) {
        // Does nothing when the fragment is detached, because there is no MainActivity to show the
        // editor.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showFragment(OrderEditFragment.newInstance(taskid, id));
        }
    }

    public static BaseFragment newInstance(UUID taskId) {
        BaseFragment fragment = new OrderFragment();

        // Without a task id no arguments are set, so the fragment lists taskless orders only.
        if (taskId != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("TASKID", taskId);
            fragment.setArguments(bundle);
        }

        return fragment;
    }
}
