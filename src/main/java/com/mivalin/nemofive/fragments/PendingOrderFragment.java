/*
 * Shows the pending orders of one warehouse, whose id arrives in the arguments under WAREHOUSEID.
 * onCreateView resolves the warehouse, loads its inventory with pending orders by external code
 * and passes it to showPendingOrders, which keeps positive amounts, sorts them and leaves one
 * entry per order id. A filter text box narrows the adapter as the user types. Tapping a row opens
 * PendingOrderItemFragment with false, the row's delivery button opens it with true, and the
 * options menu item reverses the list order. When no warehouse is found, the list stays empty and
 * no listeners or menu are set up.
 */
package com.mivalin.nemofive.fragments;

import adapters.PendingOrderAdapter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import businessobjects.DAS.Inventory;
import businessobjects.DAS.PendingOrder;
import businessobjects.MDS.Translation;
import businessobjects.MDS.Warehouse;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import views.ClearEditText;
import views.DiscloseImageView;

public class PendingOrderFragment extends BaseFragment {

    private static final String WAREHOUSEID = "WAREHOUSEID";
    private ClearEditText mFilterText;
    /**
     * Set while the filter box is cleared in code, so that clearing does not run the adapter
     * filter.
     */
    private boolean mBlockChangeEvent;
    private PendingOrderAdapter mPendingOrderAdapter;
    private ListView mPendingOrderView;

    private Warehouse mSelectedWareHouse = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("PendingOrderFragment");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.orders);

        UUID warehouseId = null;
        if (getArguments() != null && getArguments().getSerializable(WAREHOUSEID) != null) {
            warehouseId = (UUID) getArguments().getSerializable(WAREHOUSEID);
        }

        View rootView = inflater.inflate(R.layout.pendingorderlist, container, false);
        DiscloseImageView btnScan = rootView.findViewById(R.id.discloseimage_scan);
        // The scan button is hidden in every case.
        btnScan.setVisibility(View.GONE);

        if (warehouseId != null) {
            mSelectedWareHouse = NemoApplication.dbHelper.getWarehouse(warehouseId);
        }
        // Covers both a missing id and an id with no matching warehouse.
        if (mSelectedWareHouse != null) {
            mPendingOrderView = rootView.findViewById(R.id.list_pendingorder);

            //Get the orders for the warehouse
            List<Inventory> orders = NemoApplication.dbHelper.getInventoryWithPendingOrder(mSelectedWareHouse.getExternalcode());
            // Must run after mPendingOrderView is assigned, because showPendingOrders sets the
            // adapter on it.
            showPendingOrders(orders);

            mFilterText = rootView.findViewById(R.id.filter_pendingorder);
            mFilterText.setFocusable(true);
            mFilterText.addTextChangedListener(filterChange);
            // Posted so it runs once the view is in the message queue; the finally block resets
            // the flag even if focusing throws, so later typing still filters.
            mFilterText.post(() -> {
                mBlockChangeEvent = true;
                try {
                    setFilterFocus();
                } finally {
                    mBlockChangeEvent = false;
                }
            });

            mPendingOrderView.setOnItemClickListener(PendingOrderSelected);

            // The menu is only added when a warehouse was found, which keeps orderListView from
            // running with a null list view.
            setHasOptionsMenu(true);
        }

        return rootView;
    }

    private void showPendingOrders(List<Inventory> orders) {

        List<PendingOrder> totalOrders = new ArrayList<>();


        for (Inventory inventory : orders) {
            // Inventory items without pending orders are skipped.
            if (inventory.pendingorders != null) {
                for (PendingOrder pending : inventory.pendingorders) {
                    // Zero and negative amounts are left out, so only outstanding quantities are
                    // listed.
                    if (pending.amount.compareTo(BigDecimal.ZERO) > 0) {
                        totalOrders.add(pending);
                    }
                }
            }

        }

        // Uses PendingOrder's own compareTo ordering.
        Collections.sort(totalOrders);

        //Keep one entry per order id
        List<PendingOrder> final_orders_no_duplicates = new ArrayList<>();
        // Each entry is compared only with the last one kept, so equal order ids collapse only
        // when the sort puts them next to each other; for example, ids A, A, B give A, B.
        boolean first = true;
        for (PendingOrder pending : totalOrders) {
            if (first || !pending.orderid.equals(final_orders_no_duplicates.get(final_orders_no_duplicates.size() - 1).orderid)) {
                final_orders_no_duplicates.add(pending);
                first = false;
            }
        }

        // The adapter receives onclick, which reads the PendingOrder from the clicked view's tag.
        mPendingOrderAdapter = new PendingOrderAdapter(getActivity(), final_orders_no_duplicates, onclick);

        mPendingOrderView.setAdapter(mPendingOrderAdapter);
    }

    private final AdapterView.OnItemClickListener PendingOrderSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            view.setSelected(true);
            // mSelectedWareHouse is non-null here, because this listener is only attached once a
            // warehouse has been found.
            final PendingOrder order = mPendingOrderAdapter.getItem(position);
            if (order != null && getActivity() != null) {
                ((MainActivity) getActivity()).showFragment(PendingOrderItemFragment.newInstance(mSelectedWareHouse.getId(), order.orderid, false));
            }
        }
    };

    private final TextWatcher filterChange = new TextWatcher() {
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // The filter runs on each text change unless it was blocked by the programmatic clear.
            if (!mBlockChangeEvent) {
                String filter = sequence.toString();
                if (mPendingOrderAdapter != null) {
                    mPendingOrderAdapter.filter(filter);
                }
            }
        }

        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        public void afterTextChanged(Editable sequence) {
        }
    };


    private void setFilterFocus() {
        if (mFilterText != null) {
            mFilterText.setText("");
            mFilterText.requestFocus();
        }
    }


    private final View.OnClickListener onclick = v -> {
        switch (v.getId()) {
            case R.id.orderDeliveryButton:
                final PendingOrder order = (PendingOrder) v.getTag();
                if (order != null && getActivity() != null) {
                    ((MainActivity) getActivity()).showFragment(PendingOrderItemFragment.newInstance(mSelectedWareHouse.getId(), order.orderid, true));
                }

                break;
            default:
                break;
        }
    };

    private void orderListView() {
        if (mPendingOrderAdapter != null) {
            // Reverses the items the adapter currently holds and builds a new adapter from them,
            // so each press flips between the sorted order and its reverse.
            List<PendingOrder> orders = mPendingOrderAdapter.getItems();
            Collections.reverse(orders);
            mPendingOrderAdapter = new PendingOrderAdapter(this.getActivity(), orders, onclick);
            mPendingOrderView.setAdapter(mPendingOrderAdapter);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getContext() != null) {
            // Menu order 2 and SHOW_AS_ACTION_ALWAYS keep the order-by icon in the action bar;
            // nothing is added when there is no context.
            MenuItem orderBy = menu.add(Menu.NONE, R.id.change_order_by, 2, Translation.Translate(getContext(), R.string.order_by));
            orderBy.setIcon(R.drawable.order_by);
            orderBy.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            case R.id.change_order_by:
                orderListView();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static BaseFragment newInstance(UUID warehouseId) {
        BaseFragment fragment = new PendingOrderFragment();
        Bundle bundle = new Bundle();
        // The bundle is always set, even for a null id, which onCreateView then treats as no
        // warehouse.
        bundle.putSerializable(WAREHOUSEID, warehouseId);
        fragment.setArguments(bundle);
        return fragment;
    }
}
