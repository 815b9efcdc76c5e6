/*
 * Edits one order registration stored in the local database and either saves it as a draft or
 * sends it. newInstance always supplies an order id, and onCreateView loads that order or creates
 * a new one under the id. createView builds the form and fillForm copies the order into it.
 * saveOrder validates the form, and doSaveOrder copies it back, stores it and, when sending, may
 * create planned material for the linked task. A configuration change rebuilds the form inside the
 * same root and keeps typed values through saveState and restoreState.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import businessobjects.MAS.PlannedMaterial;
import businessobjects.MAS.Task;
import businessobjects.MDS.Article;
import businessobjects.MDS.MDSSupplier;
import businessobjects.MDS.Translation;
import businessobjects.Registration.OrderItemRegistration;
import businessobjects.Registration.OrderRegistration;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import views.ClearEditText;
import views.DiscloseTextView;
import views.EditLabeledText;
import views.MultiSpinner;

public class OrderEditFragment extends BaseEditFragment {
    private final static String ORDERID = "ORDERID";

    /**
     * Tags of the two disclose rows; discloseOnClick switches on them, and saveOrder finds the
     * items row by ORDERITEM_DISCLOSE.
     */
    protected final static String TASK_DISCLOSE = "task_disclose";
    protected final static String ORDERITEM_DISCLOSE = "orderitem_disclose";

    /**
     * Null after removeOrder deletes it, or when no order id was given.
     */
    private OrderRegistration mOrder;
    private Task mTask;

    private LinearLayout mDisclose;

    private ClearEditText mOrderComments;
    private EditLabeledText mOrderReference;
    private EditLabeledText mOrderExternalcode;
    private MultiSpinner mSupplier;

    /**
     * Before opening the task or the item list, the order is saved as a draft so edits are not
     * lost. Navigation and hiding the keyboard happen only when that save reports the form valid.
     */
    private final View.OnClickListener discloseOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                switch (tag) {
                    case TASK_DISCLOSE:
                        if (saveOrder(false)) {
                            ((MainActivity) getActivity()).showFragment(TaskDetailsPager.newInstance(mOrder.taskid, "order"));
                            if (imm != null)
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        break;
                    case ORDERITEM_DISCLOSE:
                        if (saveOrder(false)) {
                            ((MainActivity) getActivity()).showFragment(MaterialListFragment.newInstance(mOrder.taskid, mOrder.getId()));
                            if (imm != null)
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Save goes back only when valid. Send passes dirty=true and ignores the result, because its
     * own confirmation pops the back stack.
     */
    private final View.OnClickListener onClick = view -> {
        int id = view.getId();
        if (id == R.id.deleteButton) {
            removeOrder();
        } else if (id == R.id.saveButton) {
            if (saveOrder(false))
                goBack();
        } else if (id == R.id.sendButton) {
            saveOrder(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("OrderEditFragment");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstancestate) {
        UUID orderID = null;

        if (getArguments() != null && getArguments().getSerializable(ORDERID) != null)
            orderID = (UUID) getArguments().getSerializable(ORDERID);

        // Loads the task so that a newly created order can be linked to it.
        if (mTaskID != null)
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

        // The frame stays the returned root, and the form is added into it, so
        // onConfigurationChanged can swap the form without replacing the root.
        mFrameLayout = new FrameLayout(layoutInflater.getContext());

        if (orderID != null) {
            mOrder = NemoApplication.dbHelper.getMASObject(orderID, OrderRegistration.class);
            // No stored order has this id, so a new one is created. With generation enabled, its
            // external code is the current time in milliseconds as a decimal string; otherwise it
            // is empty.
            if (mOrder == null) {

                Date now = Time.now();
                String externalcode = NemoApplication.getSettings().orderGenerateExternalCode() ? Long.toString(now.getTime()) : "";

                mOrder = new OrderRegistration(externalcode, now);
                // Keeps the requested id, so the first save stores the order under it and
                // reopening that id loads the saved order.
                mOrder.setId(orderID);
                if (mTask != null)
                    mOrder.taskid = mTask.getId();
            }

            mTitle = Translation.Translate(layoutInflater.getContext(), R.string.orderdetails);
            createView(layoutInflater);
            fillForm();
        }
        return mFrameLayout;
    }

    private void createView(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.orderedit, mFrameLayout, false);

        mSupplier = view.findViewById(R.id.spinner_supplier);
        mOrderComments = view.findViewById(R.id.orderComments);
        mOrderExternalcode = view.findViewById(R.id.orderExternalCode);
        mOrderReference = view.findViewById(R.id.orderReference);
        // The 38-character limit matches the upper bound of the external-code pattern used in
        // fillForm and saveOrder.
        mOrderExternalcode.setMaxLength(38);
        mOrderReference.setMaxLength(38);

        mDisclose = view.findViewById(R.id.orderDisclose);
        // The items row shows the current item count; for example, an order with 3 items shows
        // "3".
        View orderRows = Utils.Views.addDiscloseValue(getActivity(), mDisclose, ORDERITEM_DISCLOSE, R.string.orderitems, new Object[]{String.valueOf(mOrder.items.size())});
        orderRows.setOnClickListener(discloseOnClick);

        view.findViewById(R.id.deleteButton).setOnClickListener(onClick);
        view.findViewById(R.id.saveButton).setOnClickListener(onClick);
        view.findViewById(R.id.sendButton).setOnClickListener(onClick);

        if (NemoApplication.getSettings().orderSupplier()) {
            view.findViewById(R.id.orderSupplier).setVisibility(View.VISIBLE);
            List<MDSSupplier> suppliers = NemoApplication.dbHelper.getAllObjects(MDSSupplier.class, null, null);
            Collections.sort(suppliers);

            ArrayAdapter<MDSSupplier> adapter = new ArrayAdapter<>(layoutInflater.getContext(),
                    R.layout.spinner_item,
                    suppliers);
            mSupplier.setAdapter(adapter);
            // The supplier can be changed only while the order has no items.
            mSupplier.setEnabled(mOrder.items.isEmpty());
        } else {
            view.findViewById(R.id.orderSupplier).setVisibility(View.GONE);
        }

        // The external code is editable only when it is not generated.
        mOrderExternalcode.setEnabled(!NemoApplication.getSettings().orderGenerateExternalCode());
        mFrameLayout.addView(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Bundle state = new Bundle();
        LayoutInflater layoutInflater = (LayoutInflater)mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Typed values are read before the old views are removed. fillForm then writes the stored
        // order values, and restoreState overwrites them with the typed ones, so unsaved edits
        // survive the rebuild.
        saveState(state);
        mFrameLayout.removeAllViews();
        createView(layoutInflater);
        fillForm();
        restoreState(state);
    }

    private void saveState(Bundle state) {
        if (null != mOrderComments)
            state.putString("comments", mOrderComments.getText().toString());
        if (null != mOrderExternalcode)
            state.putString("externalcode", mOrderExternalcode.getValue());
        if (null != mOrderReference)
            state.putString("reference", mOrderReference.getValue());
        // The position is stored only when the spinner reports one.
        if (null != mSupplier && mSupplier.getSelectedItemPosition() != null)
            state.putInt("supplier", mSupplier.getSelectedItemPosition());
    }

    private void restoreState(Bundle state) {
        mOrderComments.setText(state.getString("comments"));
        mOrderExternalcode.setText(state.getString("externalcode"));
        mOrderReference.setText(state.getString("reference"));
        // Bundle.getInt returns 0 for a missing key, so the first supplier is selected when no
        // position was saved.
        mSupplier.setSelection(state.getInt("supplier"));
    }

    private void fillForm() {
        mOrderComments.setText(mOrder.comments);
        mOrderExternalcode.setText(mOrder.externalcode);
        mOrderReference.setText(mOrder.reference);

        if (mOrder.taskid != null) {
            Task task = NemoApplication.dbHelper.getMASObject(mOrder.taskid, Task.class);
            if (task != null) {

                View discloseview = null;
                if (task.getCustomerDetails() != null && task.getCustomerDetails().getAddress() != null) {
                    String address = task.getCustomerDetails().getAddress().getStreetAddress();
                    String city = task.getCustomerDetails().getAddress().getCity();
                    // The street is kept only when longer than 2 characters. For example, "Street
                    // 5" and "Town" give "Street 5,  Town", while an empty street gives just
                    // "Town". Without customer details or an address, no task row is added.
                    address = (address.length() > 2 ? address + ",  " : "") + city;
                    discloseview = Utils.Views.addDiscloseValue(getActivity(), mDisclose, TASK_DISCLOSE, R.string.task, new Object[]{address});
                }

                if (discloseview != null)
                    discloseview.setOnClickListener(discloseOnClick);
            } else if (getContext() != null) {
                Utils.Views.addDiscloseValue(getActivity(), mDisclose, TASK_DISCLOSE, R.string.task, new Object[]{Translation.Translate(getContext(), R.string.is_finished)});
            }
        }

        // Selects the supplier whose external code equals the stored one, case-sensitively; with
        // suppliers turned off the adapter is null and this is skipped.
        if (mOrder.supplier != null
                && mSupplier.getAdapter() != null) {
            for (int cnt = 0; cnt < mSupplier.getAdapter().getCount(); ++cnt) {
                MDSSupplier supplier = (MDSSupplier) mSupplier.getAdapter().getItem(cnt);
                if (supplier != null
                        && supplier.getExternalcode().equals(mOrder.supplier)) {
                    mSupplier.setSelection(cnt);
                    break;
                }
            }
        }

        // Allows 1 to 38 characters from letters, digits, space, hyphen, dot, @ and underscore.
        // For example, "ORD-12" passes and "ORD#1" fails on '#'. An empty code is never checked,
        // and here a mismatch only marks the field.
        Pattern pattern = Pattern.compile("^[- .0-9@A-Z_a-z]{1,38}$");
        if (!mOrderExternalcode.getValue().isEmpty() && !pattern.matcher(mOrderExternalcode.getValue()).matches())
            mOrderExternalcode.setError(Translation.Translate(mOrderExternalcode.getContext(), R.string.invalid_externalcode));
    }

    private void removeOrder() {
        if (mOrder != null && getContext() != null) {
            Dialogs.Confirm(getContext(),
                    Translation.Translate(getContext(), R.string.warning),
                    Translation.Translate(getContext(), R.string.delete_warning),
                    Translation.Translate(getContext(), R.string.cancel),
                    Translation.Translate(getContext(), R.string.ok),
                    view -> {
                        if (view.getId() == R.id.okButton) {
                            // The order is not removed but flagged as deleted and stored again.
                            mOrder.setDeleted(true);
                            NemoApplication.dbHelper.replaceObject(mOrder);

                            if (getActivity() != null)
                                ((MainActivity) getActivity()).tileUpdater.forceRefresh("orderrefresh");

                            // Clearing the order makes later saveOrder and removeOrder calls do
                            // nothing.
                            mOrder = null;
                            goBack();
                        }
                    });
        }
    }

    /**
     * dirty=true means send, and false means save a draft. The result tells callers whether to
     * navigate on; with no order or no context nothing is checked and true is returned.
     */
    private boolean saveOrder(boolean dirty) {
        boolean valid = true;
        if (mOrder != null && getContext() != null) {
            Pattern pattern = Pattern.compile("^[- .0-9@A-Z_a-z]{1,38}$");

            if(!mOrderExternalcode.getValue().isEmpty() && !pattern.matcher(mOrderExternalcode.getValue()).matches()){
                mOrderExternalcode.setError(Translation.Translate(getContext(), R.string.invalid_externalcode));
                Dialogs.Alert(getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.invalid_externalcode),
                        Translation.Translate(getContext(), R.string.ok), null);
                valid = false;
            } else {
                mOrderExternalcode.setError(null);
            }

            // With suppliers enabled, a missing selection also makes the order invalid.
            if (NemoApplication.getSettings().orderSupplier())
                valid = mSupplier.getSelectedItem() != null && valid;

            // Only sending requires at least one item; a draft may be empty.
            if (mOrder.items.isEmpty() && dirty) {
                DiscloseTextView v = mFrameLayout.findViewWithTag(ORDERITEM_DISCLOSE);
                if (v != null)
                    v.setError(Translation.Translate(getContext(), R.string.required_field));
                Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.required_fields_warning),
                        Translation.Translate(getContext(), R.string.ok), null);
                valid = false;
            } else {
                DiscloseTextView v = mFrameLayout.findViewWithTag(ORDERITEM_DISCLOSE);
                if (v != null)
                    v.setError(null);
            }

            // When sending, the order is written only after the user confirms, and the returned
            // value is given before that answer; an invalid send writes nothing.
            if (dirty) {
                if (valid)
                    Dialogs.Confirm(getContext(),
                            Translation.Translate(getContext(), R.string.confirm),
                            Translation.Translate(getContext(), R.string.confirm_order),
                            Translation.Translate(getContext(), R.string.cancel),
                            Translation.Translate(getContext(), R.string.ok),
                            view -> {
                                if (view.getId() == R.id.okButton) {
                                    doSaveOrder(dirty);
                                    if (getActivity() != null)
                                        ((MainActivity) getActivity()).popBackStack();
                                }
                            });
                return valid;
            } else
                doSaveOrder(dirty);
        }
        return valid;
    }

    /**
     * Copies the form into the order: empty texts become null, and the supplier is overwritten
     * only when one is selected.
     */
    private void doSaveOrder(boolean dirty) {
        mOrder.setDirty(dirty);
        if (mSupplier.getSelectedItem() != null)
            mOrder.supplier = ((MDSSupplier) mSupplier.getSelectedItem()).getExternalcode();

        mOrder.comments = !mOrderComments.getText().toString().isEmpty() ? mOrderComments.getText().toString() : null;
        mOrder.externalcode = !mOrderExternalcode.getValue().isEmpty() ? mOrderExternalcode.getValue() : null;
        mOrder.reference = !mOrderReference.getValue().isEmpty() ? mOrderReference.getValue() : null;

        NemoApplication.dbHelper.replaceObject(mOrder);

        // Planned material is created only when sending with that setting on.
        if (NemoApplication.getSettings().orderPlannedMaterial() && dirty) {
            createPlanned();
        }

        if (getActivity() != null)
            ((MainActivity) getActivity()).tileUpdater.forceRefresh("orderrefresh");
    }

    private void createPlanned() {
        Task task = null;
        List<PlannedMaterial> plannedMaterialList = new ArrayList<>();

        if (mOrder.taskid != null)
            task = NemoApplication.dbHelper.getMASObject(mOrder.taskid, Task.class);

        // Nothing is created when the task is not stored locally or the order has no items.
        if (task != null && mOrder != null && !mOrder.items.isEmpty()) {
            for (OrderItemRegistration item : mOrder.items) {
                // Each item gets a new Article built from its article's code, description, barcode
                // and price. A PlannedMaterial then links that article to the task's work order
                // and task ids, with the item's amount.
                Article article = new Article(item.article.externalcode, item.article.description, item.article.barcode, item.article.price);
                PlannedMaterial plannedMaterial = new PlannedMaterial(task.workorderid, task.taskid, item.amount, article);
                plannedMaterialList.add(plannedMaterial);
            }
            // All planned materials are stored in one batch call.
            NemoApplication.dbHelper.replaceObjects(plannedMaterialList);
        }
    }

    public static BaseFragment newInstance(UUID taskId, UUID orderId) {
        OrderEditFragment orderEditFragment = new OrderEditFragment();
        Bundle args = new Bundle();
        if (taskId != null)
            args.putSerializable("TASKID", taskId);
        // A missing order id is replaced by a random one, so onCreateView creates a new order
        // under it.
        args.putSerializable(ORDERID, orderId == null ? UUID.randomUUID() : orderId);
        orderEditFragment.setArguments(args);
        return orderEditFragment;
    }
}
